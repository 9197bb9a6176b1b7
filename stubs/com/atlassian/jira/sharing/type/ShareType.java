// Stand-in for Jira's ShareType: the kinds of sharing by name.
package com.atlassian.jira.sharing.type;

public interface ShareType {
    final class Name {
        public static final Name GLOBAL = new Name("global");
        public static final Name AUTHENTICATED = new Name("loggedin");
        public static final Name GROUP = new Name("group");
        public static final Name PROJECT = new Name("project");
        public static final Name USER = new Name("user");

        private final String name;

        public Name(String name) {
            this.name = name;
        }

        public String get() {
            return name;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Name && ((Name) other).name.equals(name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
