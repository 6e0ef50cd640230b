/*
 * Closes the dialog on a click, whichever button was pressed, and holds no state.
 */
package com.aldevia.ui;

import android.content.DialogInterface;

class HintDialogOkListener implements DialogInterface.OnClickListener {

                public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                }
        }
