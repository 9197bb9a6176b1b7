// Stand-in for the gadgets API's Layout: a dashboard's columns, one letter per column (A narrow, B wide).
package com.atlassian.gadgets.dashboard;

public enum Layout {
    A, AA, AAA, AB, BA, ABA;

    public int getNumberOfColumns() {
        return name().length();
    }
}
