// Stand-in for the workflow engine's AbstractDescriptor: one element of a workflow descriptor.
package com.opensymphony.workflow.loader;

public abstract class AbstractDescriptor {
}
