/*
 * Composing state after suggestions were recorded; finishInput returns it to composing and
 * notifies a reset.
 */
package app.completion;

class FinishedInputState extends ComposingInputState {
    FinishedInputState(CompletionController controller) {
        super(controller);
    }

    @Override
    void onFinish() {
        controller.setCurrentState(controller.getComposingState());
        controller.notifyReset();
    }



}
