// Stand-in for Jira's JiraRendererPlugin: a renderer of field text; the stand-in renders the text as plain
// text (HTML-escaped, line breaks kept), without wiki markup.
package com.atlassian.jira.issue.fields.renderer;

import com.atlassian.jira.plugin.renderer.JiraRendererModuleDescriptor;
import org.apache.commons.lang.StringEscapeUtils;

public class JiraRendererPlugin {
    private final JiraRendererModuleDescriptor descriptor;

    public JiraRendererPlugin(JiraRendererModuleDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public JiraRendererModuleDescriptor getDescriptor() {
        return descriptor;
    }

    public String render(String value, IssueRenderContext context) {
        return value == null ? "" : StringEscapeUtils.escapeHtml(value).replace("\r\n", "\n").replace("\n", "<br/>");
    }
}
