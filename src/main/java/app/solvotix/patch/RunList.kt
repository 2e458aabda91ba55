package app.solvotix.patch

/** The key of a list that patches of one run append to ([PatchRun.add]); compared by identity. */
public class RunList<T>
