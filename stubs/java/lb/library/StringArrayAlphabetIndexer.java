// Stand-in for the pinned-header ListView library's StringArrayAlphabetIndexer (lb.library): a
// SectionIndexer over a sorted array of names. Each run of names sharing an upper-cased first
// letter is one section; names starting with anything else fall in "#" sections.
package lb.library;

import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.List;

public class StringArrayAlphabetIndexer implements SectionIndexer {
    private final AlphaBetSection[] sections;
    private final int count;

    /**
     * @param onlyUsedLetters true (what the callers pass): only the letters that occur get a
     *                        section; the indexer makes no empty sections either way
     */
    public StringArrayAlphabetIndexer(String[] items, boolean onlyUsedLetters) {
        List<AlphaBetSection> list = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            String name = sectionName(items[i]);
            if (list.isEmpty() || !list.get(list.size() - 1).name.equals(name)) {
                list.add(new AlphaBetSection(name, i));
            }
        }
        sections = list.toArray(new AlphaBetSection[0]);
        count = items.length;
    }

    private static String sectionName(String item) {
        if (item == null || item.isEmpty() || !Character.isLetter(item.charAt(0))) {
            return "#";
        }
        return String.valueOf(Character.toUpperCase(item.charAt(0)));
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    /**
     * The first position of the section; past the last section, the item count.
     */
    @Override
    public int getPositionForSection(int section) {
        if (section < 0 || sections.length == 0) {
            return 0;
        }
        return section < sections.length ? sections[section].position : count;
    }

    @Override
    public int getSectionForPosition(int position) {
        int section = 0;
        while (section + 1 < sections.length && sections[section + 1].position <= position) {
            section++;
        }
        return section;
    }

    public static class AlphaBetSection {
        private final String name;
        private final int position;

        AlphaBetSection(String name, int position) {
            this.name = name;
            this.position = position;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
