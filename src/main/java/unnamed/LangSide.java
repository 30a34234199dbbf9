package unnamed;

/** Which language slot of a translation screen is being picked: the source or the output. */
public enum LangSide {
    SRC, OUT
}
