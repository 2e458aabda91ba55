package app.solvotix.patch

import app.solvotix.patch.binding.ResolvedPath

/** A resolved binding: its [raw] path, its named [members], and the field it starts from, if any. */
public class ResolvedBinding(
    public val raw: ResolvedPath,
    public val members: Map<String, ResolvedPath>,
    public val sourceField: FieldTarget?,
)
