package app.beldavik.ui

/**
 * Thrown when the bot has no panel token, i.e. its panel is not running.
 */
class PanelNotStarted : Exception("panel not started")
