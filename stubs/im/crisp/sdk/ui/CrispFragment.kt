// Stand-in for the Crisp chat SDK's fragment (not served by any registry): only the queue of
// scripts that the chat view runs once it opens.
package im.crisp.sdk.ui

class CrispFragment {
    companion object {
        @JvmField
        val b: MutableList<String> = mutableListOf()
    }
}
