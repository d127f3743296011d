/*
 * Supplies the words the completion engine filters by prefix.
 */
package app.completion;

import java.util.List;

public interface CandidateSource {
    List<Word> getCandidates();

}
