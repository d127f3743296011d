/*
 * Declares an empty public class with no fields or methods.
 */
package app.completion;

public class CompletionHelper {
}
