/*
 * Resource ids for the error dialog's title and the external-link message.
 */
package res

import com.zenviza.gameshell.R

/**
 * String resource ids the activity shows in its dialogs.
 */
object Strings {
    val errorTitle = R.string.error_title
    val externalLinkError = R.string.external_link_error
}
