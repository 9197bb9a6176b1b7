/*
 * Holder for one configured update slot. The factory fills it, and the Velocity templates read it
 * through its getters.
 */
package com.telberia.jira.plugins.extender.workflows.postfunctions;

public class UpdateCFvalueModel {
    /**
     * Custom field id without the customfield_ prefix, as stored in the descriptor arguments.
     */
    public String id;
    public String value;
    public String mathExpression;
    /**
     * Set only for slots whose math flag is "yes"; otherwise it stays null and mathSyntax stays
     * false.
     */
    public String mathExpressionWithName;
    public boolean mathSyntax;

    /**
     * Leaves mathExpression null; the factory builds slots with the three-argument constructor.
     */
    public UpdateCFvalueModel(final String id, final String value) {
        this.id = id;
        this.value = value;
    }

    public UpdateCFvalueModel(final String id, final String value, final String mathExpression) {
        this.id = id;
        this.value = value;
        this.mathExpression = mathExpression;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    public String getMathExpression() {
        return this.mathExpression;
    }

    public void setMathExpression(final String mathExpression) {
        this.mathExpression = mathExpression;
    }

    public String getMathExpressionWithName() {
        return this.mathExpressionWithName;
    }

    public void setMathExpressionWithName(final String mathExpressionWithName) {
        this.mathExpressionWithName = mathExpressionWithName;
    }

    public boolean getMathSyntax() {
        return this.mathSyntax;
    }

    public void setMathSyntax(final boolean mathSyntax) {
        this.mathSyntax = mathSyntax;
    }
}
