// Stand-in helper of the workflow engine's loader: writes descriptors as indented workflow XML.
package com.opensymphony.workflow.loader;

import java.util.List;
import java.util.Map;

final class XmlOut {
    private final StringBuilder out = new StringBuilder();
    private int depth;

    /** Opens an element; attrs are name/value pairs, a null value leaves the attribute out. */
    XmlOut open(String tag, Object... attrs) {
        indent().append('<').append(tag);
        attributes(attrs);
        out.append(">\n");
        depth++;
        return this;
    }

    XmlOut close(String tag) {
        depth--;
        indent().append("</").append(tag).append(">\n");
        return this;
    }

    XmlOut empty(String tag, Object... attrs) {
        indent().append('<').append(tag);
        attributes(attrs);
        out.append("/>\n");
        return this;
    }

    /** An element holding only text: {@code <tag attrs>text</tag>}. */
    XmlOut text(String tag, String attrName, String attrValue, Object text) {
        indent().append('<').append(tag);
        attributes(attrName, attrValue);
        out.append('>').append(escape(text == null ? "" : text.toString(), false)).append("</").append(tag).append(">\n");
        return this;
    }

    void metas(Map<String, ?> metaAttributes) {
        for (Map.Entry<String, ?> e : metaAttributes.entrySet()) {
            text("meta", "name", e.getKey(), e.getValue());
        }
    }

    void args(Map<?, ?> args) {
        for (Map.Entry<?, ?> e : args.entrySet()) {
            text("arg", "name", String.valueOf(e.getKey()), e.getValue());
        }
    }

    /** A list of descriptors inside a wrapper element, left out when empty. */
    void list(String wrapper, List<?> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        open(wrapper);
        for (Object item : items) {
            ((AbstractDescriptor) item).writeXML(this);
        }
        close(wrapper);
    }

    private void attributes(Object... attrs) {
        for (int i = 0; i + 1 < attrs.length; i += 2) {
            if (attrs[i + 1] != null) {
                out.append(' ').append(attrs[i]).append("=\"").append(escape(attrs[i + 1].toString(), true)).append('"');
            }
        }
    }

    private StringBuilder indent() {
        for (int i = 0; i < depth; i++) {
            out.append("  ");
        }
        return out;
    }

    private static String escape(String s, boolean attribute) {
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\r': b.append("&#13;"); break;
                case '\n': b.append(attribute ? "&#10;" : "\n"); break;
                case '\t': b.append(attribute ? "&#9;" : "\t"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    @Override
    public String toString() {
        return out.toString();
    }
}
