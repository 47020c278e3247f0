// Stand-in of the host's workflow part of a project field: whether a state-machine rule drives the field.
package jetbrains.charisma.workflow.plugin

open class WorkflowProjectCustomFieldPlugin(val hasStateMachine: Boolean)
