/*
 * Package-private marker interface with no methods, implemented by CompletionController.
 */
package app.completion;

interface CompletionView {

}
