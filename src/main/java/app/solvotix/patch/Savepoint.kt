package app.solvotix.patch

/**
 * A point in a run that the host can roll back to; the host creates one per patch and hands it to
 * [PatchRun.openSavepoint], [PatchRun.rollbackTo] and [PatchRun.releaseSavepoint]. Compared by
 * identity.
 */
public class Savepoint
