package com.evrevel.igl;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.util.regex.Pattern;

/**
 * Singleton bridge between native code and a hidden EditText that captures soft keyboard input.
 * The static entry points go through s_textView, so this must be constructed first.
 */
public class TextView
{

	static final String TAG = "TextView";

	// Keyboard types requested by the native side.
	private static final int NATIVE_DEFAULT_KEYBOARD = 0;
    private static final int NATIVE_ASCII_KEYBOARD = 1;
    private static final int NATIVE_NUMBERS_AND_PUNCTUATION_KEYBOARD = 2;
    private static final int NATIVE_URL_KEYBOARD = 3;
    private static final int NATIVE_NUMBER_PAD_KEYBOARD = 4;
    private static final int NATIVE_PHONE_PAD_KEYBOARD = 5;
    private static final int NATIVE_NAME_PHONE_PAD_KEYBOARD = 6;
    private static final int NATIVE_EMAIL_KEYBOARD = 7;

    // Keyboard filters requested by the native side.
    private static final int KEYBOARD_FILTER_DEFAULT = 0;
    private static final int KEYBOARD_FILTER_USERNAME = 1;
    private static final int KEYBOARD_FILTER_GMAIL = 2;
    private static final int KEYBOARD_FILTER_KNIGHTS_CUSTOM = 3;
    private static final int KEYBOARD_FILTER_FRIENDS_CODE = 4;

    // Auto capitalize modes requested by the native side.
    private static final int NATIVE_AUTO_CAPITALIZE_NONE = 0;
    private static final int NATIVE_AUTO_CAPITALIZE_WORDS = 1;
    private static final int NATIVE_AUTO_CAPITALIZE_SENTENCE = 2;
    private static final int NATIVE_AUTO_CAPITALIZE_ALL = 3;

    private static final int NATIVE_RETURN_DEFAULT_KEY = 0;
    private static final int NATIVE_RETURN_GO_KEY = 1;
    private static final int NATIVE_RETURN_SEARCH_KEY = 2;
    private static final int NATIVE_RETURN_SEND_KEY = 3;
	private static final int NATIVE_RETURN_NEXT_KEY = 4;

	// Static pointer to the singleton text view.
	static TextView s_textView = null;

	Activity m_activity;
	RelativeLayout m_keyboardLayout;
	iglEditText m_keyboardText;
	InputMethodManager m_inputService;
	TextInputWrapper m_textInputWraper;

	/**
	 * Each construction replaces s_textView, and the static methods then act on the newest
	 * instance.
	 */
	public TextView(Activity activity)
	{
		// Store the reference to this (singleton) class.
		s_textView = this;

		// Store the activity.
		m_activity = activity;

		// Create the relative layout that hosts the edit text view.
		m_keyboardLayout = new RelativeLayout(activity);
		m_keyboardLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		m_keyboardLayout.setVisibility(View.INVISIBLE);
		m_keyboardLayout.setGravity(Gravity.BOTTOM);

		m_keyboardText = new iglEditText(activity);
		m_keyboardLayout.addView(m_keyboardText);
		
		m_textInputWraper = new TextInputWrapper();
		// Only the editor action listener is attached here. The text watcher is attached solely by
		// setText, so edits are neither checked nor forwarded until setText has run.
		m_keyboardText.setOnEditorActionListener(m_textInputWraper);

		// Cache the input service.
		m_inputService = (InputMethodManager)s_textView.m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/**
	 * keyboardClosed is sent only while the input method is active for the edit text, so a second
	 * call sends nothing.
	 */
	public void HideKeyboard()
	{
		// If there exists a virtual keyboard;
		// clean it up, and notify the app as well.
		if (m_inputService.isActive(m_keyboardText))
		{
			m_inputService.hideSoftInputFromWindow(m_keyboardText.getWindowToken(), 0);
			keyboardClosed();
		}
	}

	public void onPause()
	{
		// Do nothing if there doesn't exist a keyboard, or if the keyboard isn't ready.
		s_textView.m_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Hide the keyboard if it's open and active.
				if (s_textView.m_inputService.isActive(s_textView.m_keyboardText))
				{
					// Hide the keyboard text.
					s_textView.m_keyboardText.HideTextView();
					// Uses GONE, like HideTextView; the constructor starts the layout as
					// INVISIBLE.
					s_textView.m_keyboardLayout.setVisibility(View.GONE);

					// Notify the app as well.
					keyboardClosed();
				}
			}
		});
	}

    /**
     * Maps native codes to Android input flags. An unknown or default keyboard code keeps
     * TYPE_CLASS_TEXT, and an unknown return code keeps IME_ACTION_DONE.
     */
    public static void ShowTextView(final int keyboardBehavior, final int returnKeyBehavior, final int autoCapitalize,
    		final boolean autoComplete, final String regex, final int y)
    {
    	int keyboardType = EditorInfo.TYPE_CLASS_TEXT;

    	// Determine what type of keyboard to show.
    	switch(keyboardBehavior)
    	{
    		case NATIVE_ASCII_KEYBOARD:
    			keyboardType = EditorInfo.TYPE_CLASS_TEXT;
    			break;
    		case NATIVE_NUMBERS_AND_PUNCTUATION_KEYBOARD:
    		case NATIVE_NUMBER_PAD_KEYBOARD:
    			keyboardType = EditorInfo.TYPE_CLASS_NUMBER;
    			break;
    		case NATIVE_URL_KEYBOARD:
    			keyboardType = EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_URI;
    			break;
    		case NATIVE_PHONE_PAD_KEYBOARD:
    			keyboardType = EditorInfo.TYPE_CLASS_PHONE;
    			break;
    		case NATIVE_NAME_PHONE_PAD_KEYBOARD:
    			keyboardType = EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PERSON_NAME;
    			break;
    		case NATIVE_EMAIL_KEYBOARD:
    			keyboardType = EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
    			break;
    	}

    	// Process the keyboard return key type.
    	int androidReturnButton = EditorInfo.IME_ACTION_DONE;
    	switch(returnKeyBehavior)
    	{
    		case NATIVE_RETURN_GO_KEY:
    			androidReturnButton = EditorInfo.IME_ACTION_GO;
    			break;
    		case NATIVE_RETURN_SEARCH_KEY:
    			androidReturnButton = EditorInfo.IME_ACTION_SEARCH;
    			break;
    		case NATIVE_RETURN_SEND_KEY:
    			androidReturnButton = EditorInfo.IME_ACTION_SEND;
    			break;
    		case NATIVE_RETURN_DEFAULT_KEY:
    			androidReturnButton = EditorInfo.IME_ACTION_DONE;
    			break;
			case NATIVE_RETURN_NEXT_KEY:
				androidReturnButton = EditorInfo.IME_ACTION_NEXT;
				break;
    	}

    	// Add the auto correct (spell check) option after the type.
    	keyboardType |= (autoComplete ? EditorInfo.TYPE_TEXT_FLAG_AUTO_CORRECT : EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

    	// Add the auto capitalize values after the type.
    	switch (autoCapitalize)
		{
		case NATIVE_AUTO_CAPITALIZE_NONE:
			break;
		case NATIVE_AUTO_CAPITALIZE_WORDS:
			keyboardType |= EditorInfo.TYPE_TEXT_FLAG_CAP_WORDS;
			break;
		case NATIVE_AUTO_CAPITALIZE_SENTENCE:
			keyboardType |= EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES;
			break;
		case NATIVE_AUTO_CAPITALIZE_ALL:
			keyboardType |= EditorInfo.TYPE_TEXT_FLAG_CAP_CHARACTERS;
			break;
		}

    	// Safe to call off the UI thread, because the overload posts all view work to it.
    	s_textView.ShowTextView(keyboardType, androidReturnButton, regex, y);
    }

    public void ShowTextView(final int keyboardType, final int ime_action, final String regex, final int y)
    {
    	// Divides y by the GL surface scale, adds a ninth of the screen height, and caps the
    	// result at 100 px above the bottom. For example, y 600, scale 2 and height 1800 give 300
    	// + 200 = 500, and min(500, 1700) = 500.
    	final int adjusted_y = Math.min(
    									Math.round((y / Activity.instance.glSurfaceView.scale) +
    												(Activity.screenHeight/9.0f)),
    									Activity.screenHeight - 100);

    	// Setup some postioning of the text view.
		m_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Set the x offset, y offset, height and width.
				// The m_keyboardLayout is non-visible and needs
				// to follow the keyboard text that changes position.

				// Compile the regular expression pattern.
				m_textInputWraper.pattern = Pattern.compile(regex, Pattern.DOTALL);
				m_keyboardText.set_size(0, adjusted_y, 50, 50);
				// A 1 px text size in a 50x50 box keeps the typed text out of sight. The view only
				// serves as the keyboard's target.
				m_keyboardText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1);
				m_keyboardText.setSingleLine(true);
				m_keyboardText.setHorizontallyScrolling(true);
				m_keyboardText.setInputType(keyboardType);
				m_keyboardText.setVisibility(View.VISIBLE);
				m_keyboardLayout.setAlpha(1.0f);
				m_keyboardLayout.setVisibility(View.VISIBLE);
				m_keyboardText.setCursorVisible(true);
				m_keyboardText.setFocusableInTouchMode(true);
		    	// This replaces the IME_FLAG_NO_EXTRACT_UI set in the iglEditText constructor.
		    	// NO_FULLSCREEN keeps the input method from covering the screen.
		    	m_keyboardText.setImeOptions(ime_action | EditorInfo.IME_FLAG_NO_FULLSCREEN);
		    	m_textInputWraper.ime_action = ime_action;
				// Focus is taken before showSoftInput so the input method serves this view.
				m_keyboardText.requestFocusFromTouch();
		    	m_inputService.showSoftInput(s_textView.m_keyboardText, 0);
		    	m_keyboardText.requestLayout();
		    	m_keyboardLayout.requestLayout();
			}
		});
    }

	/**
	 * Unlike HideKeyboard and onPause, this does not send keyboardClosed.
	 */
	public static void HideTextView()
	{
		s_textView.m_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
		    	// Hide the keyboard text.
		    	s_textView.m_keyboardText.HideTextView();
		    	s_textView.m_keyboardLayout.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * The watcher is detached while the text is replaced. The new text is therefore not checked
	 * against the pattern, and no updateText echo goes back to native code. Removing before adding
	 * keeps at most one watcher attached.
	 */
	public static void setText(final String text)
	{
		s_textView.m_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Update the cached text.
				s_textView.m_textInputWraper.text = text;

				// Remove the text change listener.
				s_textView.m_keyboardText.removeTextChangedListener(s_textView.m_textInputWraper);
				// Clear out the old text.
				s_textView.m_keyboardText.setText("");
				// Append the new text (text to be cursor at the end).
				s_textView.m_keyboardText.append(text);
				// Apply text change listener.
				s_textView.m_keyboardText.addTextChangedListener(s_textView.m_textInputWraper);
			}
		});
	}

    static native void keyboardClosed();
	static native void updateText(String text);
	static native void keyboardEnterKey();

	public void onGlobalLayout()
	{
	}

	/**
	 * Keeps the last text that matched. pattern must be set before the watcher sees any edit.
	 */
	public class TextInputWrapper implements TextWatcher, android.widget.TextView.OnEditorActionListener
	{
		public String text;
        public Pattern pattern;
        public int ime_action;

		@Override
        public void afterTextChanged(Editable s)
        {
			// Check if s meets the pattern requirement.
			if (!pattern.matcher(s).matches())
			{
				// The replace re-enters the watcher. Its beforeTextChanged sets text to "" after
				// the argument has already been read. When the restored text matches, the nested
				// afterTextChanged sends it through updateText.
				s.replace(0, s.length(), text);
			}
			// Otherwise if it does, notify the app of the updated text.
			else
			{
				updateText(s.toString());
			}
        }

        @Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        	// Check if s meets the pattern requirement.
        	if (!pattern.matcher(s).matches())
        	{
        		// A non-matching current text leaves "" as the fallback.
        		text = "";
        	}
        	// Otherwise if it does, remember it as the last valid text.
        	else
        	{
        		text = s.toString();
        	}
        }

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{

		}

		@Override
		public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event)
		{
			// Reacts only to this edit text and the configured action. Returning false leaves
			// other actions to the default handling.
			if (m_keyboardText == v && actionId == ime_action)
			{
				keyboardEnterKey();
				return true;
			}
			return false;
		}

	}

	public class iglEditText extends EditText
	{
		int m_LeftMargin;
		int m_BottomMargin;
		int m_TopMargin;
		int m_Width;
		int m_Height;

		public iglEditText(Activity activity)
		{
			super(activity);

			// Make the views top-left aligned.
			this.setVisibility(INVISIBLE);
			this.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			this.setGravity(Gravity.LEFT | Gravity.TOP);
			this.setBackgroundColor(Color.TRANSPARENT);
			this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		@Override
		public boolean onKeyPreIme(int keyCode, KeyEvent event)
		{
			// Return false on key press override 'back button' so that the event will bubble up.
	        return (keyCode == KeyEvent.KEYCODE_BACK) ? false :  super.onKeyPreIme(keyCode, event);
	    }

		/**
		 * The cast holds only after the view has been added to the RelativeLayout, which converts
		 * its layout params.
		 */
		public void set_size(int x, int y, int width, int height)
		{
			// Get the relative layout's params and force this value.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.getLayoutParams();

			// Implementation.
			m_LeftMargin = x;
			params.leftMargin = m_LeftMargin;

			m_TopMargin = y;
			params.topMargin = m_TopMargin;

			// For example, screen height 1800, y 500, height 50 and paddings of 10 and 10 give
			// 1800 - (500 + 50 - 20) = 1270.
			m_BottomMargin = Activity.screenHeight - (y + height - this.getPaddingBottom() - this.getPaddingTop());

			// A bottom margin of 481 is clamped to 480.
			if( m_BottomMargin == 481 )
				m_BottomMargin = 480;

			params.bottomMargin = m_BottomMargin;

			m_Width = width;
			params.width = m_Width;

			m_Height = height;
			params.height = m_Height;

			params.alignWithParent = true;
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			// Apply the layout params.
			this.setLayoutParams(params);
			this.invalidate();
		}

		// Method for hiding android text view.
		public void HideTextView()
		{
			// After this, edits stay unchecked and unforwarded until setText reattaches the
			// watcher.
			this.removeTextChangedListener(m_textInputWraper);
			s_textView.m_inputService.hideSoftInputFromWindow(m_keyboardText.getWindowToken(), 0);

			// Hide keyboard EditText.
			this.setVisibility(INVISIBLE);
		}
	}
}
