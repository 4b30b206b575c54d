package com.lanravo.model;

import com.lanravo.util.XmlParseHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's Auto Backup rules, read from its {@code <full-backup-content>} XML: the
 * {@code <include>} and {@code <exclude>} entries, each a domain and a path.
 */
public class FullBackupContent implements XmlParseHelper.XmlParsable {
    private final Rules includes = new Rules();
    private final Rules excludes = new Rules();

    @Override
    public void onStartTag(String name, Map<String, String> attributes) {
        // Other tags, the root included, are ignored; an entry missing an attribute is kept with
        // null for it.
        if ("include".equals(name)) {
            includes.add(attributes.get("domain"), attributes.get("path"));
        } else if ("exclude".equals(name)) {
            excludes.add(attributes.get("domain"), attributes.get("path"));
        }
    }

    public Rules getIncludes() {
        return includes;
    }

    public Rules getExcludes() {
        return excludes;
    }

    /** The entries of one kind (include or exclude). */
    public static class Rules {
        /**
         * Each entry is {domain, path}; duplicates are kept.
         */
        private final List<String[]> entries = new ArrayList<>();

        void add(String domain, String path) {
            entries.add(new String[] {domain, path});
        }

        /** True if an entry names exactly this domain and path. */
        public boolean contains(String domain, String path) {
            for (String[] entry : entries) {
                // Exact match only, with no path prefix or wildcard; both arguments must be
                // non-null, and an entry with a null part never matches.
                if (domain.equals(entry[0]) && path.equals(entry[1])) {
                    return true;
                }
            }
            return false;
        }
    }
}
