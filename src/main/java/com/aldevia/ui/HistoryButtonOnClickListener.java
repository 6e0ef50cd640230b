/*
 * Shows a cancelable hint dialog with a fixed title, a message and an OK button that dismisses it.
 * It then restyles the message text to small type on a white background.
 */
package com.aldevia.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.aldevia.R;

class HistoryButtonOnClickListener implements View.OnClickListener { 
                /**
                 * Supplies the dialog builder, the resource lookups and the text appearance.
                 */
                private final Context context;
                
                public HistoryButtonOnClickListener(Context context) {
                        this.context = context;
                }
                
                public void onClick(View v) {
                	                	
                	AlertDialog.Builder builder;
                	AlertDialog alertDialog;
                	
                	builder = new AlertDialog.Builder(context);
                	builder.setTitle(R.string.hint);
                	builder.setMessage(R.string.set_item_info);
                	
                	builder.setCancelable(true);
                	builder.setPositiveButton(android.R.string.ok, new HintDialogOkListener());
                	
                	                	
                	alertDialog = builder.create();
                	alertDialog.show();
                	
                	// The message view exists only once show() has built the dialog's content, so
                	// the restyling must come after show().
                	TextView tw = (TextView) alertDialog.findViewById(android.R.id.message);
                	tw.setBackgroundColor(context.getResources().getColor(android.R.color.white));
                	tw.setTextAppearance(context, android.R.style.TextAppearance_Small);
                	
                }        
        }
