// Stand-in for Jira's BuildUtilsInfo: the version of Jira that the stand-in stands for.
package com.atlassian.jira.util;

public class BuildUtilsInfo {
    public static final String VERSION = "9.12.0";

    public int[] getVersionNumbers() {
        String[] parts = VERSION.split("\\.");
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = Integer.parseInt(parts[i]);
        }
        return numbers;
    }
}
