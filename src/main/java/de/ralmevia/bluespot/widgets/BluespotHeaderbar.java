package de.ralmevia.bluespot.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.statics.Constants;

/**
 *
 * Extended RelativeLayout representing the header bar of a screen. It allows to
 * change the title and enables or disables the related button bar.
 * 
 * 
 */
public class BluespotHeaderbar extends RelativeLayout {

	private static final boolean DEFAULT_USE_DEVIDED_LAYOUT = false;

	private static final boolean DEFAULT_SHOW_CENTER_BUTTON = true;

	private static final boolean DEFAULT_SHOW_BUTTONS = true;

	/**
	 * Layout used unless the divided layout is requested; it is chosen once, at inflation time.
	 */
	private static final int RES_ID_LAYOUT_NORMAL = R.layout.include_headerbar;

	private static final int RES_ID_LAYOUT_DIVIDED = R.layout.include_headerbar_divided;

	private static final boolean DEFAULT_USE_YELLOW_ICONS = false;

	private static final boolean DEFAULT_USE_BLUE_BACKGROUND = true;

	private static final boolean DEFAULT_REPLACE_TITLE_WITH_ROUTE = false;

	private static final boolean DEFAULT_SHOW_ARROW = true;

	private static final boolean DEFAULT_SHOW_MAP = false;
	
	private static final boolean DEFAULT_SHOW_LIST = false;

	private static final boolean DEFAULT_SHOW_BACK = false;

	private static final boolean DEFAULT_SHOW_ICON = false;

	private static final String TAG = "bluespot.BluespotHeaderbar";

	/**
	 * App context.
	 */
	private Context context = null;

	/**
	 * Inflated headerbar layout.
	 */
	private View widget;

	/**
	 * Main headerbar title.
	 */
	private String title = "";

	/**
	 * Text of the button on the left side.
	 */
	private String buttonLeftText = "";

	/**
	 * Text of the button on the right side.
	 */
	private String buttonRightText = "";

	/**
	 * Indicates if a divided layout should be used (divided layout means the
	 * headerbar will be divided into several parts, each part representing one
	 * aspect of the headerbar).
	 */
	private boolean useDevidedLayout = DEFAULT_USE_DEVIDED_LAYOUT;

	/**
	 * Indicates if a blue background should be used. If not, the tab bar
	 * background is used and the down arrow is hidden.
	 */
	private boolean useBlueBackground = DEFAULT_USE_BLUE_BACKGROUND;

	/**
	 * Indicates if yellow icons should be used (else white will be used)
	 */
	private boolean useYellowIcons = DEFAULT_USE_YELLOW_ICONS;

	/**
	 * @see #setReplaceTitleWithRouteButton(boolean)
	 */
	private boolean replaceTitleWithRouteButton = DEFAULT_REPLACE_TITLE_WITH_ROUTE;

	private ImageView icon;

	/**
	 * Indicates if down arrow should be shown. Default state.
	 */
	private boolean showArrow = DEFAULT_SHOW_ARROW;

	/**
	 * Indicates if center button should be shown on divided layout.
	 */
	private boolean showCenterButton = DEFAULT_SHOW_CENTER_BUTTON;
	
	/**
	 * Indicates if buttons should be shown.
	 */
	private boolean showButtons = DEFAULT_SHOW_BUTTONS;
	
	/**
	 * Indicates if map button should be shown.
	 */
	private boolean showMap = DEFAULT_SHOW_MAP;
	
	/**
	 * Indicates if list button should be shown.
	 */
	private boolean showList = DEFAULT_SHOW_LIST;
	
	/**
	 * Indicates if back button should be shown.
	 */
	private boolean showBack = DEFAULT_SHOW_BACK;
	
	/**
	 * Indicates if the icon should be shown.
	 */
	private boolean showIcon = DEFAULT_SHOW_ICON;

	/**
	 * Set by setMapButton; while true, reCheckLayout shows the locate icon on the map button in
	 * place of the yellow or white map icon.
	 */
	private boolean usePinpoitIcon = false;

	/**
	 * This constructor never inflates the layout, so widget stays null and the setters that call
	 * reCheckLayout would fail.
	 */
	public BluespotHeaderbar(Context context) {
		super(context);
		this.context = context;
	}

	public BluespotHeaderbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initAttrs(attrs);
		initWidget();
	}

	public BluespotHeaderbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initAttrs(attrs);
		initWidget();
	}

	private void initAttrs(AttributeSet attrs) {
		// instance variables already have default values, load values from
		// TypedArray
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.BluespotHeaderbar);

		// Only attributes present in the XML are visited, so the field defaults stay in force for
		// any that are missing.
		final int N = a.getIndexCount();
		for (int i = 0; i < N; ++i) {
			int attr = a.getIndex(i);
			switch (attr) {
			case R.styleable.BluespotHeaderbar_title:
				title = a.getString(attr);
				break;
			case R.styleable.BluespotHeaderbar_buttonLeftText:
				buttonLeftText = a.getString(attr);
				break;
			case R.styleable.BluespotHeaderbar_buttonRightText:
				buttonRightText = a.getString(attr);
				break;
			case R.styleable.BluespotHeaderbar_showButtons:
				showButtons = a.getBoolean(attr, DEFAULT_SHOW_BUTTONS);
				break;
			case R.styleable.BluespotHeaderbar_replaceTitleWithRoute:
				replaceTitleWithRouteButton = a.getBoolean(attr,
						DEFAULT_REPLACE_TITLE_WITH_ROUTE);
				break;
			case R.styleable.BluespotHeaderbar_useDividedLayout:
				useDevidedLayout = a.getBoolean(attr, DEFAULT_USE_DEVIDED_LAYOUT);
				break;
			case R.styleable.BluespotHeaderbar_showCenterButton:
				showCenterButton = a.getBoolean(attr, DEFAULT_SHOW_CENTER_BUTTON);
				break;
			case R.styleable.BluespotHeaderbar_showMap:
				showMap = a.getBoolean(attr, DEFAULT_SHOW_MAP);
				break;
			case R.styleable.BluespotHeaderbar_showBack:
				showBack = a.getBoolean(attr, DEFAULT_SHOW_BACK);
				break;
			case R.styleable.BluespotHeaderbar_showList:
				showList = a.getBoolean(attr, DEFAULT_SHOW_LIST);
				break;
			case R.styleable.BluespotHeaderbar_showIcon:
				showIcon = a.getBoolean(attr, DEFAULT_SHOW_ICON);
				break;
			case R.styleable.BluespotHeaderbar_showArrow:
				showArrow = a.getBoolean(attr, DEFAULT_SHOW_ARROW);
				break;
			case R.styleable.BluespotHeaderbar_useBlueBackground:
				useBlueBackground = a.getBoolean(attr, DEFAULT_USE_BLUE_BACKGROUND);
				break;
			case R.styleable.BluespotHeaderbar_useYellowIcons:
				useYellowIcons = a.getBoolean(attr, DEFAULT_USE_YELLOW_ICONS);
				break;
			}
		}
		a.recycle();

		// handle defaults specific attribute checks.
		if (buttonLeftText == null) {
			buttonLeftText = "";
		}

		if (buttonRightText == null) {
			buttonRightText = "";
		}

		if (title == null) {
			title = "";
		}

		// The back and list buttons share one slot, so the XML must not request both.
		if( showList && showBack ){
			throw new IllegalArgumentException("showList and showBack can't be shown together. At least one must be set to false.");
		}
	}

	private void initWidget() {
		Log.d(TAG, "Setting up the widget.");

		// The layout is inflated at most once; a later call reuses the first choice even if
		// useDevidedLayout has changed.
		if (widget == null) {
			if (useDevidedLayout) {
				widget = LayoutInflater.from(context).inflate(RES_ID_LAYOUT_DIVIDED,
						this, true);
			} else {
				widget = LayoutInflater.from(context).inflate(RES_ID_LAYOUT_NORMAL,
						this, true);
			}
		}

		reCheckLayout();
	}

	private void reCheckLayout() {

		// Setting up the Roboto Light font, falling back to the default typeface.
		Typeface robotoLightFont = null;
		// If the font asset is missing or fails to load, the typeface of a plain TextView is used.
		try {
			robotoLightFont = Typeface.createFromAsset( this.context.getAssets(), "fonts/Roboto-Light.ttf");
		} catch (RuntimeException e) {
			robotoLightFont = new TextView(this.context).getTypeface();
		}

		// hide button sections if no values to display are set
		if ((buttonLeftText == null || "".equals(buttonLeftText))
				&& (buttonRightText == null || "".equals(buttonRightText))) {
			Log.d(TAG, "Button bar disabled");
			showButtons = false;
		}else{
			Log.d(TAG, "Buttonbar not changed.");
		}

		// INVISIBLE rather than GONE keeps the empty button's space, so the rest of the row does
		// not move.
		if (buttonLeftText == null || "".equals(buttonLeftText)) {
			widget.findViewById(R.id.headerbar_btn_left).setVisibility(
					View.INVISIBLE);
		} else {
			Button btn = (Button) widget.findViewById(R.id.headerbar_btn_left);
			btn.setVisibility(View.VISIBLE);
			btn.setText(buttonLeftText);
			btn.setTypeface(robotoLightFont);
		}

		if (buttonRightText == null || "".equals(buttonRightText)) {
			widget.findViewById(R.id.headerbar_btn_right).setVisibility(
					View.INVISIBLE);
		} else {
			Button btn = (Button) widget.findViewById(R.id.headerbar_btn_right);
			btn.setVisibility(View.VISIBLE);
			btn.setText(buttonRightText);
			btn.setTypeface(robotoLightFont);
		}

		// handle different layouts
		if (useDevidedLayout) {
			// The divided layout only handles the center button; title, arrow, map, back, list and
			// icon settings apply to the normal layout only.
			if (showCenterButton) {
				widget.findViewById(R.id.headerbar_btn_center).setVisibility(
						View.VISIBLE);
				((LinearLayout) widget.findViewById(R.id.headerbar_top))
						.setWeightSum(5);
			} else {
				widget.findViewById(R.id.headerbar_btn_center).setVisibility(
						View.GONE);
			}
		} else {
			if (showButtons) {
				widget.findViewById(R.id.headerbar_down).setVisibility(
						View.VISIBLE);
			} else{
				widget.findViewById(R.id.headerbar_down).setVisibility(
						View.GONE);
			}

			if (replaceTitleWithRouteButton) {
				// These lookups search the whole header view, not just the inflated widget.
				findViewById(R.id.headerbar_title).setVisibility(View.GONE);
				findViewById(R.id.headerbar_btn_route).setVisibility(
						View.VISIBLE);
			} else {
				findViewById(R.id.headerbar_title).setVisibility(View.VISIBLE);
				findViewById(R.id.headerbar_btn_route).setVisibility(View.GONE);
				
				TextView titleWidget = (TextView) widget.findViewById(R.id.headerbar_title);
				titleWidget.setText(title);
				titleWidget.setTypeface(robotoLightFont);
			}

			// The tab bar background always turns off the arrow, even when showArrow was set to
			// true.
			if (!useBlueBackground) {
				widget.findViewById(R.id.headerbar_top).setBackgroundResource(
						R.drawable.bg_tabbar);
				showArrow = false;
			}

			if (showArrow) {
				widget.findViewById(R.id.headerbar_arrow_down).setVisibility(
						View.VISIBLE);
			} else {
				widget.findViewById(R.id.headerbar_arrow_down).setVisibility(
						View.GONE);
			}

			if (showMap) {
				widget.findViewById(R.id.headerbar_btn_map).setVisibility(
						View.VISIBLE);
				
				// The pinpoint icon wins over the yellow or white choice.
				if (usePinpoitIcon){
					((ImageView) widget.findViewById(R.id.headerbar_btn_map))
							.setImageResource(R.drawable.map_locateme);
				}else{
					if (useYellowIcons) {
						((ImageView) widget.findViewById(R.id.headerbar_btn_map))
								.setImageResource(R.drawable.button_map_yellow);
					} else {
						((ImageView) widget.findViewById(R.id.headerbar_btn_map))
								.setImageResource(R.drawable.button_map_white);
					}
				}
			} else {
				
				widget.findViewById(R.id.headerbar_btn_map).setVisibility(
						View.INVISIBLE);
			}

			// Back takes precedence when both back and list are set, although initAttrs already
			// rejects that pair from XML.
			if (showBack) {
				widget.findViewById(R.id.headerbar_btn_back).setVisibility(
						View.VISIBLE);
				widget.findViewById(R.id.headerbar_btn_list)
						.setVisibility(View.GONE);
				if (useYellowIcons) {
					((ImageView) widget.findViewById(R.id.headerbar_btn_back))
							.setImageResource(R.drawable.button_back_yellow);
				} else {
					((ImageView) widget.findViewById(R.id.headerbar_btn_back))
							.setImageResource(R.drawable.button_back_white);
				}

			} else if (showList) {
				// Showing the list button always clears the icon flag, so a later setIconImage
				// turns the icon back on.
				showIcon=false;
				
				widget.findViewById(R.id.headerbar_btn_back).setVisibility(
						View.GONE);
				widget.findViewById(R.id.headerbar_btn_list).setVisibility(
						View.VISIBLE);
			} else {
				
				widget.findViewById(R.id.headerbar_btn_list).setVisibility(
						View.INVISIBLE);
				
				widget.findViewById(R.id.headerbar_btn_back).setVisibility(
						View.GONE); // list is already set to invisible
			}
			
			// possible overwritten icon of left button.
			icon = (ImageView) widget.findViewById(R.id.headerbar_btn_icon);
			// The icon view is optional in the layout; setIconImage does nothing until it has been
			// found here.
			if( icon != null ){
				if( showIcon ){
					icon.setVisibility(View.VISIBLE);
					// With the icon shown, the back button is narrowed to half the header height,
					// which leaves room for the icon.
					widget.findViewById( R.id.headerbar_btn_back ).getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.headerbar_height_half);
				}
				else{
					icon.setVisibility(View.INVISIBLE);
					widget.findViewById( R.id.headerbar_btn_back ).getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.headerbar_height);
				}
			}
		}
	}

	/**
	 * Sets a new title to the headerbar. This change is automatically displayed
	 * in the headerbar.
	 * 
	 * @param titleId
	 *            The ID of the new header text.
	 */
	public void setTitle(int titleId) {
		setTitle(context.getString(titleId));
	}

	/**
	 * Sets a new title to the headerbar. This change is automatically displayed
	 * in the headerbar.
	 * 
	 * @param title
	 *            The text shown in the center of the headerbar.
	 */
	public void setTitle(String title) {
		// A null title is stored as given here; only initAttrs turns a null title into "".
		this.title = title;
		reCheckLayout();
	}

	/**
	 * Updates the headerbar button text on the left side of the headerbar.
	 * 
	 * @param buttonLeftText
	 *            The new headerbar button text.
	 */
	public void setButtonLeftText(String buttonLeftText) {
		// Unlike the other setters, this does not call reCheckLayout, so the new text only shows
		// after a later relayout.
		this.buttonLeftText = buttonLeftText;
		showButtons = true; // since left button is set
	}

	/**
	 * Updates the headerbar button text on the right side of the headerbar.
	 * 
	 * @param buttonRightText
	 *            The new headerbar button text.
	 */
	public void setButtonRightText(String buttonRightText) {
		this.buttonRightText = buttonRightText;
		showButtons = true;  // since right button is set
	}

	/**
	 * Sets a new icon image shown on the left side of the headerbar.
	 * 
	 * @param iconImage
	 *            The new image to add on the left side of the headerbar.
	 */
	public void setIconImage(Drawable iconImage) {
		// A null drawable, or a layout without an icon view, leaves the icon unchanged.
		if( icon == null || iconImage == null ){
			return; // ignoring image
		}
		
		showIcon = true;
		
		icon.setImageDrawable(iconImage);
	
		reCheckLayout();
	}
	
	/**
	 * Sets the usage of yellow icons. If set to 'false' the standard white icons will be used.
	 * 
	 * @param useYellowIcons
	 *            true if yellow icons should be used.
	 */
	public void setUseYellowIcons(boolean useYellowIcons) {
		this.useYellowIcons = useYellowIcons;
		reCheckLayout();
	}

	/**
	 * Indicated if the central headerbar route button should be used.
	 * 
	 * @param replaceTitleWithRouteButton
	 *            Indicates if the headerbar title should be replaced with  the route button.
	 */
	public void setReplaceTitleWithRouteButton(boolean replaceTitleWithRouteButton) {
		this.replaceTitleWithRouteButton = replaceTitleWithRouteButton;
		reCheckLayout();
	}
	
	/**
	 * Sets the usage of the blue headerbar background. If set to 'false' the tab bar
	 * background will be used and the down arrow is hidden.
	 * 
	 * @param useBlueBackground
	 *            Indicates if the blue headerbar background should be used.
	 */
	public void setUseBlueBackground(boolean useBlueBackground) {
		this.useBlueBackground = useBlueBackground;
		reCheckLayout();
	}
	
	/**
	 * Sets a new map button state.
	 * @param stateNew
	 *            The new state of the map button.
	 */
	public void setMapButton(final Constants.MAP_BUTTON_STATE stateNew) {
		LinearLayout topRight = (LinearLayout) widget.findViewById(R.id.headerbar_top_right);
		ImageView mapButton = (ImageView) widget.findViewById(R.id.headerbar_btn_map);
		// Both states set the white map icon or the locate icon directly; the reCheckLayout below
		// may then replace the white one with the yellow icon.
		switch (stateNew) {
			case OVERVIEW:
				mapButton.setImageResource(R.drawable.button_map_white);
				usePinpoitIcon=false;
				break;
			case PINPOINT:
				mapButton.setImageResource(R.drawable.map_locateme);
				usePinpoitIcon=true;
				break;
		}
		
		// tag the state information on both views
		topRight.setTag(stateNew);
		mapButton.setTag(stateNew);
		
		reCheckLayout();
	}
}
