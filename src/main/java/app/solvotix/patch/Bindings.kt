package app.solvotix.patch

/** Declares a Binding. */
public fun bind(debugName: String? = null, block: BindingQuery.() -> Unit): BindingTarget =
    BindingTarget(debugName, block)
