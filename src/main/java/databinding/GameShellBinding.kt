/*
 * Inflates the game_shell layout and keeps its root, WebView and loading view. The root and the
 * container are the same FrameLayout.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import com.zenviza.gameshell.R

/**
 * Binds the views of the game_shell layout, whose root is the container.
 */
class GameShellBinding private constructor(
    val root: FrameLayout,
    val container: FrameLayout,
    val webView: WebView,
    val loadingView: View,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): GameShellBinding {
            // Inflating with no parent returns the root unattached, and !! turns a missing view id
            // into an immediate NullPointerException.
            val root = inflater.inflate(R.layout.game_shell, null, false) as FrameLayout
            return GameShellBinding(root, root, root.findViewById<WebView>(R.id.webView)!!,
                                    root.findViewById<View>(R.id.loadingView)!!)
        }
    }
}
