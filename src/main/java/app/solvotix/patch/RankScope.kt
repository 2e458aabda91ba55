package app.solvotix.patch

import app.solvotix.patch.dex.Method
import app.solvotix.patch.types.FieldRef

/** What a rank of a [FieldLocator] knows about one candidate field read. */
public interface RankScope {
    /** The field read. */
    public val field: FieldRef

    /** The method the read is in. */
    public val method: Method

    /** The position of the read in the method's instructions. */
    public val index: Int
}
