package ui.transition;

/**
 * The overlay ViewUtils.getWindowOverlay hands out: adds and removes drawables like ViewOverlay.
 */
interface WindowOverlay extends ViewOverlay {}
