package app.solvotix.example

import app.solvotix.patch.PatchRuntime
import app.solvotix.patch.SolvotixPatch
import app.solvotix.patch.method
import app.solvotix.patch.replace

/** The example patch: finds the method that loads the ad banner and makes it do nothing. */
public object ExamplePatch : SolvotixPatch {
    override val name: String = "No ad banner"

    /**
     * Declared once at object level; it is looked up in the app each time the patch runs, not when
     * the object is created.
     */
    private val showBanner = method("Ads.show") { strings("ad_banner") }

    override fun execute(ctx: PatchRuntime) {
        // The new body must end every path with a return, and a bare return-void does that here.
        showBanner.replace { returnVoid() }
    }
}
