// Stand-in for Jira's Options: the options of one field configuration; iterating gives the root options in
// sequence order, and their children are reached through each option.
package com.atlassian.jira.issue.customfields.option;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Options implements Iterable<Option> {
    private final List<Option> rootOptions;

    public Options(List<Option> rootOptions) {
        this.rootOptions = new ArrayList<>(rootOptions);
    }

    @Override
    public Iterator<Option> iterator() {
        return getRootOptions().iterator();
    }

    public List<Option> getRootOptions() {
        return new ArrayList<>(rootOptions);
    }

    /** A root option or a child of one, by id. */
    public Option getOptionById(Long optionId) {
        for (Option root : rootOptions) {
            if (root.getOptionId().equals(optionId)) {
                return root;
            }
            for (Option child : root.getChildOptions()) {
                if (child.getOptionId().equals(optionId)) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Moves each option to the position (0-based, among the options of its parent) its key gives, then numbers
     * those options 0, 1, 2 ... by their new order. Options of other configurations are left alone.
     */
    public void moveOptionToPosition(Map<Integer, Option> positionsToOptions) {
        for (Map.Entry<Integer, Option> entry : new TreeMap<>(positionsToOptions).entrySet()) {
            Option option = entry.getValue();
            List<Option> siblings = siblingsOf(option);
            if (siblings == null) {
                continue;
            }
            siblings.remove(option);
            int position = Math.max(0, Math.min(entry.getKey(), siblings.size()));
            siblings.add(position, option);
            for (int i = 0; i < siblings.size(); i++) {
                ((LazyLoadedOption) siblings.get(i)).setSequence((long) i);
            }
        }
    }

    private List<Option> siblingsOf(Option option) {
        List<Option> roots = getRootOptions();
        if (roots.contains(option)) {
            return roots;
        }
        for (Option root : roots) {
            List<Option> children = new ArrayList<>(root.getChildOptions());
            if (children.contains(option)) {
                return children;
            }
        }
        return null;
    }
}
