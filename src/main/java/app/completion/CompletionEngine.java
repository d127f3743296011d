/*
 * Process-wide singleton that gathers completion candidates from several CandidateSource objects
 * and narrows them to at most three suggestions. search collects the matching words from the
 * sources, picking sources by input mode, and filterCandidates groups the survivors by text up to
 * the next space, ranks them by count, pushes out earlier suggestions and puts a single clear
 * match first. The sources and the comparator are its shared state, set once at construction or
 * through the setters.
 */
package app.completion;

import com.crashlytics.android.Crashlytics;

import app.terminal.model.OsType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CompletionEngine {
    /**
     * Created on the first getInstance call and never replaced afterwards.
     */
    private static CompletionEngine instance;
    private Comparator<Word> comparator;
    private CandidateSource preferredSource = null;
    private CandidateSource baseSource = null;
    private CandidateSource fallbackSource;
    private CandidateSource unknownModeSource = null;

    private CompletionEngine() {
        comparator = Word.wordComparator();
    }

    public static CompletionEngine getInstance() {
        if (instance == null) {
            instance = new CompletionEngine();
        }
        return instance;
    }


    public void setPreferredSource(CandidateSource preferredSource) {
        this.preferredSource = preferredSource;
    }

    public void setUnknownModeSource(CandidateSource unknownModeSource) {
        this.unknownModeSource = unknownModeSource;
    }

    public void setBaseSource(CandidateSource baseSource) {
        this.baseSource = baseSource;
    }

    /**
     * The base source always contributes; in Unknown mode only the unknown-mode source is added,
     * otherwise the preferred source when it has any words, else the fallback source. A null
     * source adds nothing, and the HashSet drops words equal under Word.equals.
     */
    private Set<Word> collectCandidates(String fullText, OsType inputMode) {
        Set<Word> set = new HashSet<>();
        addMatches(baseSource, set, fullText);

        if (inputMode == OsType.Unknown) {
            addMatches(unknownModeSource, set, fullText);
        } else if (preferredSource != null) {
            // Used only to test for emptiness; addMatches asks the source for its list again.
            Iterator iterator = preferredSource.getCandidates().iterator();
            if (iterator.hasNext()) {
                addMatches(preferredSource, set, fullText);
            } else if (fallbackSource != null) {
                addMatches(fallbackSource, set, fullText);
            }
        } else if (fallbackSource != null) {
            addMatches(fallbackSource, set, fullText);
        }
        return set;
    }

    /**
     * Takes the typed text, possibly widened by computeCompletions, and the words from earlier
     * passes, and returns up to three Word objects built fresh for the result. wordPrefixes is
     * modified in place: words whose root text does not start with attemptedText are removed.
     */
    List<Word> filterCandidates(List<Word> wordPrefixes, String attemptedText, List<Word> previousCompletions) {
        //group the candidates that start with the text by their text up to the next space,
        //dropping the others from the list

        Map<String, Word> prefixMatchMap = new HashMap<>(wordPrefixes.size());
        Iterator<Word> iterator = wordPrefixes.iterator();
        while (iterator.hasNext()) {

            Word currentWord = iterator.next();
            if (currentWord.getRoot().toString().startsWith(attemptedText)) {
                // Cuts the root at the first space at or after the end of attemptedText, e.g. "git
                // commit -m" with "git c" gives "git commit".
                String trimmedText = trimAfterSpace(currentWord.getRoot(), attemptedText, false).toString();
                boolean isWordSource = currentWord.getWordId() != null;


                //a word with an id keeps its whole root text instead of the trimmed text

                if (isWordSource) {
                    addUniqueCandidate(prefixMatchMap, currentWord.getRoot(), currentWord.getRoot().toString());

                } else if (!trimmedText.equals(attemptedText)) {
                    addUniqueCandidate(prefixMatchMap, currentWord.getRoot(), trimmedText);
                }
            } else {
                iterator.remove();
            }
        }


        Word preferredWord = null;
        // Zero or one group means the typed text already reaches the end of the first word, so the
        // list is rebuilt one word further, past the next space.
        if (prefixMatchMap.size() <= 1) {

            //a single match becomes the preferred word, the rest is rebuilt up to the following space
            if (prefixMatchMap.size() == 1) {
                Word word = (Word) prefixMatchMap.values().toArray()[0];
                // A lone group that is more than the typed text becomes the preferred word, shown
                // first.
                if (!word.getRoot().toString().equals(attemptedText.trim())) {
                    preferredWord = word;
                }
            }

            prefixMatchMap.clear();

            for (Word currentWord : wordPrefixes) {
                String trimmed = trimAfterSpace(currentWord, attemptedText, true).toString();
                // Skip id-less words that trimming leaves equal to the typed text, e.g. a root
                // with no further word.
                if (currentWord.getWordId() == null && trimmed.equals(attemptedText.trim())) {
                    continue;
                }

                // With a preferred word that has an id, words sharing its id or its text are left
                // out so it is not listed twice.
                if (preferredWord == null || (preferredWord.getWordId() == null ||
                        (!preferredWord.getWordId().equals(currentWord.getWordId()) &&
                                !trimmed.equals(preferredWord.getRoot().toString())))) {
                    addUniqueCandidate(prefixMatchMap, currentWord, trimmed);
                }

            }
        }


        List<Word> unsortedCandidates = new ArrayList<>(prefixMatchMap.values());
        // Highest count first; Collections.sort is stable, so equal counts keep their map order.
        Collections.sort(unsortedCandidates, comparator);


        List<Word> candidates = new ArrayList<>(unsortedCandidates);
        // Only lists over three are pruned: words offered in earlier passes are dropped, e.g. five
        // candidates with two in history leave three; if all were in history the top three are
        // used, and a remainder over three is cut to three.
        if (candidates.size() > 3) {
            if (previousCompletions != null) {
                for (Word word : previousCompletions) {
                    if (candidates.contains(word)) {
                        candidates.remove(word);
                    }
                }
            }

            if (candidates.size() == 0) {
                candidates.addAll(unsortedCandidates.subList(0, 3));
            } else if (candidates.size() > 3) {
                candidates = candidates.subList(0, 3);
            }
        }

        // The preferred word moves to the front and the list is trimmed back to three.
        if (preferredWord != null) {
            if (candidates.contains(preferredWord)) {
                candidates.remove(preferredWord);
            }
            candidates.add(0, preferredWord);
            if (candidates.size() > 3) {
                candidates.remove(candidates.size() - 1);
            }
        }


        return candidates;

    }


    /**
     * A ConcurrentModificationException while reading the sources is logged and yields an empty
     * set; the elapsed time is logged at verbose level.
     */
    Set<Word> search(String attemptedCompletionText, OsType inputMode) {
        long startTime = System.currentTimeMillis();
        Set<Word> wordSet = new HashSet<>();
        try {
            wordSet = collectCandidates(attemptedCompletionText, inputMode);
        } catch (ConcurrentModificationException e) {
            Crashlytics.logException(e);
        }
        long endTime = System.currentTimeMillis();

        timber.log.Timber.v("completion search time %dms", endTime - startTime);

        return wordSet;
    }

    public void setFallbackSource(CandidateSource fallbackSource) {
        this.fallbackSource = fallbackSource;
    }

    /**
     * Adds the words whose own text passes matchesPrefix; a null source is skipped.
     */
    private void addMatches(CandidateSource source, Set<Word> wordSet, String fullText) {
        if (source != null) {
            List<Word> candidates = source.getCandidates();
            for (Word candidate : candidates) {

                if (candidate.matchesPrefix(fullText)) {
                    if (!wordSet.contains(candidate)) {
                        wordSet.add(candidate);
                    }
                }
            }
        }
    }

    /**
     * The first word for a candidateText creates a new Word with that text and the source word's
     * count and ids; each later word with the same text raises that copy's count by one, e.g.
     * count 5 plus two duplicates gives 7. The source words keep their counts.
     */
    private void addUniqueCandidate(Map<String, Word> candidates, Word currentWord, String candidateText) {
        if (candidates.containsKey(candidateText)) {
            //increase score
            Word existingWord = candidates.get(candidateText);
            existingWord.incrementCount();

        } else {
            candidates.put(candidateText, new Word(currentWord.getSourceId(), candidateText, currentWord.getCount(), currentWord.getWordId()));
        }
    }

    /**
     * The search for a space begins at the word's offset plus fullText length minus 1. With
     * fromNext false the text is cut at that space; with fromNext true that space is kept and the
     * text is cut at the following one, e.g. "git commit -m x" with "git commit" gives "git commit
     * -m". With no space found the whole root text is returned.
     */
    private StringBuilder trimAfterSpace(Word word, String fullText, boolean fromNext) {
        StringBuilder trimmedWord = new StringBuilder(word.getRoot().toString());
        int index = trimmedWord.indexOf(" ", word.getOffset() + fullText.length() - 1);
        if (index >= 0 && !fromNext) {
            trimmedWord.delete(index, trimmedWord.length());
        } else if (index >= 0 && fromNext) {
            index++;
            if (index < trimmedWord.length()) {
                int nextIndex = trimmedWord.indexOf(" ", index);
                if (nextIndex > index) {
                    trimmedWord.delete(nextIndex, trimmedWord.length());
                }
            }
        }
        return trimmedWord;
    }


}
