/*
 * Displays one training program's name, description and promo picture, read through a loader from
 * the content URI carried in the fragment arguments. onCreate takes the URI from the arguments,
 * onCreateView inflates the views and captures the root width once, onActivityCreated starts the
 * loader only when a URI exists, and onLoadFinished passes the cursor to buildUiFromCursor. The
 * description is loaded from an app-private file when the info column names an existing one, and
 * otherwise rendered as inline HTML.
 */
package com.aldevia.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevia.R;
import com.aldevia.util.UIUtils;

public class ProgramDetailFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor> 
{

	/**
	 * Content URI of the program; when it is null no loader starts and the views keep their layout
	 * defaults.
	 */
	private Uri mUri;
	private TextView mName;
	private WebView mDesc;
	private ImageView mImage;
	
	/**
	 *  width of the root view, measured on its first layout pass; used to
	 *  size the promo image
	 */
	public int mRootWidth = 0;
	
	/**
	 * The order of PROJECTION must match the index constants below, because buildUiFromCursor
	 * reads the columns by position.
	 */
	private interface Query {
        String[] PROJECTION = {
            "program_name",
            "program_info",
            "program_promo_pic_localized"
        };

        int PROGRAM_NAME = 0;
        int PROGRAM_INFO = 1;
        int PROGRAM_PROMO_PIC = 2;
    }
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
		
		mUri = intent.getData();
		
		if (mUri == null) {
			return;
		}
		
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mUri == null) {
            return;
        }

        // Loader id 1; initLoader reconnects to an existing loader with that id instead of
        // starting a new one, so a recreated fragment does not repeat the query.
        getLoaderManager().initLoader(1, null, this);
    }
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    public View onCreateView(
    		LayoutInflater inflater, 
    		ViewGroup container, 
            Bundle savedInstanceState) 
    {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(
        		R.layout.fragment_program_detail, null);
        
        // remember the root width once it has been laid out
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
        				new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() 
			{
				// The listener removes itself after the first pass, so the width is captured once;
				// if the cursor arrives before that pass, mRootWidth is still 0 when handed to the
				// image loader.
				mRootWidth = rootView.getWidth();
				
				 UIUtils.removeOnGlobalLayoutListener(rootView, this);
			}
		});
        
        mName = (TextView) rootView.findViewById(R.id.program_name);
		mDesc = (WebView) rootView.findViewById(R.id.program_desc);
		mImage = (ImageView) rootView.findViewById(R.id.program_image);
		
		// make WebView background transparent
		mDesc.setBackgroundColor(0x00000000);
		
		return rootView;
        
	}
	
	public void buildUiFromCursor(Cursor cursor) {
		// Skips work when the fragment is detached or the cursor is empty; only the first row is
		// used.
		if (getActivity() == null || !cursor.moveToFirst()) {
			return;
		}

		String programName = cursor.getString(Query.PROGRAM_NAME);
		
		mName.setText(programName);
		
		// the info is either the name of a local html file or inline html
		String programInfo = cursor.getString(Query.PROGRAM_INFO);
		
		if (!TextUtils.isEmpty(programInfo) &&
				UIUtils.checkLocalFileExist(programInfo, getActivity())) 
		{
					mDesc.loadUrl("file://"
							+ getActivity().getFileStreamPath(programInfo)
									.getAbsolutePath()) ;
					mDesc.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		} else {
			// With a null base URL, the column text itself is rendered as HTML encoded as UTF-8.
			mDesc.loadDataWithBaseURL(null, programInfo, "text/html", "utf-8", "");
		}
		
		String localizedImage = cursor.getString(Query.PROGRAM_PROMO_PIC);
		
		// With an empty picture column no load is started, so the image view keeps what the layout
		// gave it.
		if (!TextUtils.isEmpty(localizedImage)) {
			UIUtils.startLoadingImage(getActivity(), mImage, localizedImage, 
					R.drawable.default_training_program_image, 0, this.mRootWidth, 0);
		}
		
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle data) {
		return new CursorLoader(getActivity(), mUri, 
				Query.PROJECTION, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
				buildUiFromCursor(data);
	}

	/**
	 * The cursor is not stored in a field, so there is no reference to drop here.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}
	
}
