package app.solvotix.patch

/** A value in generated code, made by a [CodeScope]; valid only in the code it was made for. */
public interface ValueRef
