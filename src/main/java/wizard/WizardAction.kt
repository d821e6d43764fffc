/*
 * Names the task that WizardController.start is asked to run.
 */
package wizard

enum class WizardAction { SAVE_LANDSCAPE }
