package app.solvotix.patch.emit

import app.solvotix.patch.dex.Method

/** A method of the app as code is written into it. */
typealias StoredMethod = Method
