package com.t4l.awt;

/**
 * An extra mark shown on a component's face, handed to the painting code of the button looks
 * (com.t4l.plaf.AbstractButtonUI and its subclasses) next to the button's states. The looks
 * take it only as a parameter and read nothing from it; null means no mark.
 */
public class ComponentIndicator {
}
