// Stand-in for the gadgets API's Color: the colour of a gadget's frame on a dashboard.
package com.atlassian.gadgets.dashboard;

public enum Color {
    color1, color2, color3, color4, color5, color6, color7, color8
}
