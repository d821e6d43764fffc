package rs.lib.mp.pixi

/** A solid rectangle of its size, filled with color. A container, so quads can nest. */
class Quad : Container()
