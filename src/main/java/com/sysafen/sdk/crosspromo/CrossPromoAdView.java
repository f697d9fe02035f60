/*
 * Shows a full-screen cross-promotion ad for another app and sends the user to a store page when
 * they tap it. The constructor reads the ad from a Bundle (JSON text, coin reward, icon and promo
 * image bytes), builds paints, keeps the screen on and tells the listener whether the ad opened or
 * failed. onSizeChanged then computes every element's rectangle for portrait or landscape, sizing
 * fonts with resizeFont, and onDraw paints from those rectangles, pulsing the call-to-action
 * button for the first second. Touches on the close area, the back key or loss of window focus
 * call dismiss, which reports closing once; other taps run performClick, which opens the install
 * link.
 */
package com.sysafen.sdk.crosspromo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.sysafen.sdk.R;

import org.json.JSONObject;

/**
 * Every layout rectangle lives in a field written by onSizeChanged, and onDraw and onTouchEvent
 * only read them, so drawing and hit testing depend on a size change having happened after a
 * successful constructor.
 */
public class CrossPromoAdView extends View {
    private static final String TAG = "FGLSDK::CrossPromoAdView";

    /**
     * Kept to reach the window flags, the package manager and startActivity; several of these
     * paths cast it to Activity.
     */
    Context m_context;
    int m_width, m_height;
    /**
     * True when width does not exceed height, so a square view counts as portrait; it chooses both
     * the layout in onSizeChanged and which corner onTouchEvent treats as the close button.
     */
    boolean m_isPortrait;
    Bitmap m_closeButtonBm, m_iconBm, m_promoBm;
    /**
     * Layout rectangles in view pixels, written by onSizeChanged and read by onDraw; the close
     * rectangle also drives touch hit testing.
     */
    Rect m_closeButtonRect = new Rect();
    Rect m_iconRect = new Rect();
    Rect m_titleTextRect = new Rect();
    Rect m_descriptionTextRect = new Rect();
    Rect m_promoRect = new Rect();
    Rect m_ctaButtonRect = new Rect();
    /**
     * The background and CTA paints get gradient shaders in onSizeChanged because the gradients
     * depend on the view and button heights.
     */
    Paint m_imagePaint, m_backgroundPaint, m_ctaButtonPaint;
    /**
     * m_ctaText starts as the free-install wording and is replaced with the coin wording when the
     * Bundle carries a positive coin count.
     */
    String m_appTitleText, m_appDescriptionText, m_ctaText;
    int m_installCoins;
    /**
     * Pressed state of the close button; onDraw shrinks the button to 90% while it is true.
     */
    boolean m_closeButtonIsDown;
    /**
     * Once true, touches are ignored, performClick does nothing and dismiss no longer notifies the
     * listener; set by dismiss and by a failed constructor.
     */
    boolean m_dismissed;
    Typeface m_titleFont, m_descriptionFont, m_ctaButtonFont;
    TextPaint m_titleTextPaint, m_descriptionTextPaint, m_ctaButtonTextPaint;
    CrossPromoAdViewListener m_listener;
    /**
     * Parsed ad description; performClick reads packagename and the install links from it, and it
     * is passed to the listener on open and click.
     */
    JSONObject m_ad;
    // Counts as set before this view until the constructor reads the window's flag, so a view that
    // failed before that leaves the flag alone.
    boolean m_bIdleTimerDisabled = true;
    /**
     * Start of the one-second CTA pulse measured in onDraw.
     */
    long m_animStartMillis;

    /**
     * On any exception in the outer try, such as a missing JSON key, a missing byte array or an
     * undecodable image, the view marks itself dismissed and calls onAdFailed; otherwise its last
     * step calls onAdOpened.
     */
    public CrossPromoAdView(Context context, Bundle b, CrossPromoAdViewListener listener) {
        super(context);
        // Set before the try so the field holds wording even if reading the Bundle fails.
        m_ctaText = "Install now, fully free!";

        m_context = context;
        m_listener = listener;

        try {
            // The ad arrives as JSON text under the json key; a missing or malformed string sends
            // control to the failure path.
            m_ad = new JSONObject(b.getString("json"));
            // getString throws JSONException when a key is absent, so packagename, title and
            // short_description are all required.
            Log.d(TAG, "ad is for " + m_ad.getString("packagename"));

            m_appTitleText = m_ad.getString("title");
            m_appDescriptionText = m_ad.getString("short_description");

            // Bundle.getInt returns 0 when coins is absent, which selects the free-install
            // wording.
            m_installCoins = b.getInt("coins");

            byte[] byteArray = b.getByteArray("icon");
            // A missing array makes byteArray.length throw; an undecodable one decodes to null,
            // and the size logging below then throws, so both end in the failure path.
            m_iconBm = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            byteArray = b.getByteArray("promo");
            m_promoBm = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

            Log.d(TAG, "ad images decoded");
            Log.d(TAG, "icon is " + m_iconBm.getWidth() + "x" + m_iconBm.getHeight());
            Log.d(TAG, "promo is " + m_promoBm.getWidth() + "x" + m_promoBm.getHeight());

            if (m_installCoins > 0) {
                // For example a count of 50 gives "Install and earn 50 coins in this app!".
                m_ctaText = "Install and earn $1 coins in this app!".replace("$1", "" + m_installCoins);
            } else {
                m_ctaText = "Install now, fully free!";
            }

            // The close button image comes from the SDK's drawable resources, not from the Bundle.
            m_closeButtonBm = BitmapFactory.decodeResource(getResources(), R.drawable.push_close);

            m_backgroundPaint = new Paint();
            m_backgroundPaint.setAntiAlias(true);

            m_titleFont = Typeface.defaultFromStyle(Typeface.BOLD);
            m_descriptionFont = Typeface.defaultFromStyle(Typeface.NORMAL);
            m_ctaButtonFont = Typeface.defaultFromStyle(Typeface.BOLD);

            m_titleTextPaint = new TextPaint();
            m_titleTextPaint.setColor(0xFFFFFFFF);
            m_titleTextPaint.setAntiAlias(true);
            m_titleTextPaint.setTypeface(m_titleFont);

            m_descriptionTextPaint = new TextPaint();
            m_descriptionTextPaint.setColor(0xFFCCCCCC);
            m_descriptionTextPaint.setAntiAlias(true);
            m_descriptionTextPaint.setTypeface(m_descriptionFont);

            m_ctaButtonTextPaint = new TextPaint();
            m_ctaButtonTextPaint.setColor(0xFFFFFFFF);
            m_ctaButtonTextPaint.setAntiAlias(true);
            m_ctaButtonTextPaint.setTypeface(m_ctaButtonFont);

            m_ctaButtonPaint = new Paint();
            m_ctaButtonPaint.setAntiAlias(true);

            try {
                // Records whether keep-screen-on was already set before turning it on, so finalize
                // clears it only when this view set it; a non-Activity context throws here and the
                // inner catch lets the ad still open.
                m_bIdleTimerDisabled = (0 != (((Activity)context).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
                ((Activity)context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Log.d(TAG, "idle timer disabled");
            } catch (Exception ex) {
                Log.d(TAG, "exception setting idle timer: " + ex.toString());
                ex.printStackTrace();
            }

            // Reached only when every step above succeeded.
            if (m_listener != null)
                m_listener.onAdOpened(this, m_ad);
        }
        catch (Exception ex) {
            Log.d(TAG, "exception in CrossPromoAdView constructor: " + ex.toString());
            ex.printStackTrace();
            m_dismissed = true;
            if (m_listener != null)
                m_listener.onAdFailed(this);
        }

        // starting the animation
        m_animStartMillis = System.currentTimeMillis();
    }

    /**
     * Runs when the garbage collector reclaims the view: it restores the keep-screen-on flag if
     * the constructor turned it on, then recycles the three bitmaps and nulls their fields.
     */
    @Override
    public void finalize() {
        try {
            // setFlags with value 0 and the keep-screen-on mask clears just that bit; errors, such
            // as from a non-Activity context, are ignored.
            if (!m_bIdleTimerDisabled) {
                ((Activity)m_context).getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Log.d(TAG, "idle timer enabled");
            }
        } catch (Exception ex) {
        }

        try {
            if (m_closeButtonBm != null) {
                m_closeButtonBm.recycle();
                m_closeButtonBm = null;
            }

            if (m_promoBm != null) {
                m_promoBm.recycle();
                m_promoBm = null;
            }

            if (m_iconBm != null) {
                m_iconBm.recycle();
                m_iconBm = null;
            }
        } catch (Exception ex) {
            Log.d(TAG, "exception in finalize: " + ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Computes all layout rectangles and font sizes whenever the view size changes; if the
     * constructor failed before the bitmaps and background paint existed it does nothing, leaving
     * the rectangles empty.
     */
    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        if (m_iconBm != null && !m_iconBm.isRecycled() &&
            m_promoBm != null && !m_promoBm.isRecycled() &&
            m_closeButtonBm != null && !m_closeButtonBm.isRecycled() &&
            m_backgroundPaint != null)
        {
            try
            {
                m_width = w;
                m_height = h;
                m_isPortrait = (w <= h);
                // Vertical gradient from dark to lighter gray across the full height, mirrored
                // beyond it.
                m_backgroundPaint.setShader(new LinearGradient(0, 0, 0, m_height, 0xFF222222, 0xFF555555, Shader.TileMode.MIRROR));

                if (m_isPortrait) {

                    // Close button is 7% of the width with height kept to the bitmap's aspect
                    // ratio, inset 1.3% of the width from the top-left corner; at 1080 wide that
                    // is 75 pixels wide starting at x=14.
                    int closeButtonWidth = (int)(0.07 * m_width);
                    int closeButtonHeight = (closeButtonWidth * m_closeButtonBm.getHeight()) / m_closeButtonBm.getWidth();
                    m_closeButtonRect.left = (int)(0.013 * m_width); m_closeButtonRect.top = m_closeButtonRect.left;
                    m_closeButtonRect.right = m_closeButtonRect.left+closeButtonWidth; m_closeButtonRect.bottom = m_closeButtonRect.top+closeButtonHeight;

                    // Icon is a fifth of the width and the promo fills the full width, each height
                    // following its bitmap's aspect ratio.
                    int iconWidth = (int)(0.2 * m_width);
                    int iconHeight = (iconWidth * m_iconBm.getHeight()) / m_iconBm.getWidth();

                    int promoWidth = m_width;
                    int promoHeight = (promoWidth * m_promoBm.getHeight()) / m_promoBm.getWidth();

                    // At 1080x1920 the CTA spans x 54 to 1026, is 172 high, and runs from y 1671
                    // to 1843, leaving 249 pixels below its top.
                    m_ctaButtonRect.left = (int)(0.05 * m_width); m_ctaButtonRect.right = (int)(0.95 * m_width);
                    int ctaButtonHeight = (int)(0.09 * m_height);
                    m_ctaButtonRect.bottom = (int)(0.96 * m_height); m_ctaButtonRect.top = m_ctaButtonRect.bottom-ctaButtonHeight;

                    // title text fits beside the icon and no taller than it
                    Rect titleRect = resizeFont(m_appTitleText, m_titleTextPaint, m_width-iconWidth-(int)(0.2*m_width), iconHeight);
                    // description text is limited to a tenth of the view height
                    Rect descriptionRect = resizeFont(m_appDescriptionText, m_descriptionTextPaint, (int)(0.9 * m_width), (int)(0.1 * m_height));
                    // CTA font fits 90% of the button width and 80% of its height
                    resizeFont(m_ctaText, m_ctaButtonTextPaint, (int)((m_ctaButtonRect.right - m_ctaButtonRect.left) * 0.90), (int)((m_ctaButtonRect.bottom - m_ctaButtonRect.top) * 0.80));

                    // height taken by close button, icon row, description, promo image and CTA area
                    int totalHeight = m_closeButtonRect.bottom + iconHeight + descriptionRect.height() + promoHeight + (m_height - (m_ctaButtonRect.top));
                    // remaining height is spaced throughout as four evenly spaced gaps
                    int spacing = (m_height - totalHeight) / 4;

                    // first layer has an icon and the title text; the whole thing should be centered as a block
                    int titleIconWidth = iconWidth + (int)(0.1 * m_width) + titleRect.width();
                    // With a 1080x1920 view, square close and icon bitmaps, a 1024x500 promo and a
                    // 150-pixel description, the sum is 89+216+150+527+249=1231 and each gap is
                    // (1920-1231)/4=172, so the icon row starts at y=261.
                    m_iconRect.left = m_width/2 - titleIconWidth/2; m_iconRect.top = m_closeButtonRect.bottom + spacing; m_iconRect.right = m_iconRect.left+iconWidth; m_iconRect.bottom = m_iconRect.top+iconHeight;
                    // The title sits 10% of the width right of the icon, centered on it by half
                    // the height difference; its bottom is a full icon height below its top, so
                    // the rectangle can reach past the measured text.
                    m_titleTextRect.left = m_iconRect.right + (int)(0.1 * m_width); m_titleTextRect.top = m_iconRect.top + (int)Math.floor((m_iconRect.height() - titleRect.height()) / 2); m_titleTextRect.right = m_titleTextRect.left + titleRect.width(); m_titleTextRect.bottom = m_titleTextRect.top + iconHeight;

                    // second layer is simply horizontally centered
                    m_descriptionTextRect.left = m_width/2 - descriptionRect.width()/2; m_descriptionTextRect.top = m_iconRect.bottom + spacing; m_descriptionTextRect.right = m_descriptionTextRect.left+descriptionRect.width(); m_descriptionTextRect.bottom = m_descriptionTextRect.top+descriptionRect.height();

                    // third layer is simply horizontally centered
                    m_promoRect.left = m_width/2 - promoWidth/2; m_promoRect.top = m_descriptionTextRect.bottom + spacing; m_promoRect.right = m_promoRect.left + promoWidth; m_promoRect.bottom = m_promoRect.top + promoHeight;
                } else {
                    // Landscape close button is 3.9% of the width, inset 1.3% of the width from
                    // the top-right corner.
                    int closeButtonWidth = (int)(0.039 * m_width);
                    int closeButtonHeight = (closeButtonWidth * m_closeButtonBm.getHeight()) / m_closeButtonBm.getWidth();
                    m_closeButtonRect.left = (int)(m_width - closeButtonWidth - 0.013 * m_width); m_closeButtonRect.top = (int)(0.013 * m_width);
                    m_closeButtonRect.right = m_closeButtonRect.left+closeButtonWidth; m_closeButtonRect.bottom = m_closeButtonRect.top+closeButtonHeight;

                    // In landscape the icon is sized from the height, a fifth of it, and its width
                    // follows the bitmap's aspect ratio.
                    int iconHeight = (int)(0.2 * m_height);
                    int iconWidth = (iconHeight * m_iconBm.getWidth()) / m_iconBm.getHeight();

                    // Promo starts at half the width; if that makes it taller than 35% of the
                    // height, the height is capped and the width recomputed. For a 1920x1080 view
                    // and a 1024x500 promo, width 960 gives height 468, above the cap of 378, so
                    // the result is 774x378.
                    int promoWidth = (int)(0.5 * m_width);
                    int promoHeight = (promoWidth * m_promoBm.getHeight()) / m_promoBm.getWidth();
                    if(promoHeight > m_height * 0.35) {
                        promoHeight = (int)(m_height * 0.35);
                        promoWidth = (promoHeight * m_promoBm.getWidth()) / m_promoBm.getHeight();
                    }

                    // The coin wording is longer, so the button gets 70% of the width instead of
                    // 50%.
                    if(m_installCoins > 0) {
                        m_ctaButtonRect.left = (int)(0.15 * m_width); m_ctaButtonRect.right = (int)(0.85 * m_width);
                    } else {
                        m_ctaButtonRect.left = (int)(0.25 * m_width); m_ctaButtonRect.right = (int)(0.75 * m_width);
                    }
                    // Button height is 15% of the view height, with its bottom at 93% of it.
                    int ctaButtonHeight = (int)(0.15 * m_height);
                    m_ctaButtonRect.bottom = (int)(0.93 * m_height); m_ctaButtonRect.top = m_ctaButtonRect.bottom-ctaButtonHeight;

                    // title text fits between the icon and the close button and no taller than the icon
                    Rect titleRect = resizeFont(m_appTitleText, m_titleTextPaint, m_width-iconWidth-(int)(0.056*m_width)-m_closeButtonRect.width()-(int)(0.056*m_width), iconHeight);
                    // description text is no taller than the promo image and 7.5% of the view height
                    int descrHeight = promoHeight;
                    // At 1080 high the cap is 81 pixels, which wins over the 378-pixel promo of
                    // the example above.
                    if (descrHeight > m_height * 0.075) descrHeight = (int)(m_height * 0.075);
                    // The width leaves 5.6% of the view width as margin in total, so the centered
                    // text has 2.8% on each side.
                    Rect descriptionRect = resizeFont(m_appDescriptionText, m_descriptionTextPaint, (int)(m_width - m_width * 0.056), descrHeight);
                    // CTA font fits 90% of the button width and 80% of its height
                    resizeFont(m_ctaText, m_ctaButtonTextPaint, (int)((m_ctaButtonRect.right - m_ctaButtonRect.left) * 0.90), (int)((m_ctaButtonRect.bottom - m_ctaButtonRect.top) * 0.80));

                    // height taken by icon row, promo image, description and CTA area
                    int totalHeight = iconHeight + promoHeight + descriptionRect.height() + (m_height - (m_ctaButtonRect.top));
                    // remaining height is spaced throughout as four evenly spaced gaps
                    int spacing = (m_height - totalHeight) / 4;
                    // When the parts together are taller than the view the gap comes out negative;
                    // it is logged and set to zero so the rows stack directly.
                    if (spacing < 0) {
                        Log.d(TAG, "landscape: spacing was " + spacing);
                        spacing = 0;
                    }

                    // first layer has an icon and the title text, aligned to the left edge
                    int titleIconWidth = iconWidth + (int)(0.056 * m_width) + titleRect.width();
                    // The icon row starts one gap from the top rather than below the close button,
                    // inset 5.6% of the width from the left; the title follows another 5.6% to the
                    // right, centered vertically on the icon.
                    m_iconRect.left = (int)(0.056 * m_width); m_iconRect.top = spacing; m_iconRect.right = m_iconRect.left+iconWidth; m_iconRect.bottom = m_iconRect.top+iconHeight;
                    m_titleTextRect.left = m_iconRect.right + (int)(0.056 * m_width); m_titleTextRect.top = m_iconRect.top + (int)Math.floor((m_iconRect.height() - titleRect.height()) / 2); m_titleTextRect.right = m_titleTextRect.left + titleRect.width(); m_titleTextRect.bottom = m_titleTextRect.top + iconHeight;

                    // second layer is simply horizontally centered
                    m_descriptionTextRect.left = m_width/2 - descriptionRect.width()/2; m_descriptionTextRect.top = m_iconRect.bottom + spacing; m_descriptionTextRect.right = m_descriptionTextRect.left+descriptionRect.width(); m_descriptionTextRect.bottom = m_descriptionTextRect.top+descriptionRect.height();

                    // third layer is simply horizontally centered
                    m_promoRect.left = m_width/2 - promoWidth/2; m_promoRect.top = m_descriptionTextRect.bottom + spacing; m_promoRect.right = m_promoRect.left + promoWidth; m_promoRect.bottom = m_promoRect.top + promoHeight;
                }

                // The gradient spans the button's own height; onDraw moves the origin to the
                // button's top-left corner before drawing it, so the gradient starts at the
                // button's top edge.
                m_ctaButtonPaint.setShader(new LinearGradient(0, 0, 0, m_ctaButtonRect.height(), 0xFF446643, 0xFF779978, Shader.TileMode.MIRROR));
            }
            catch (Exception ex) {
                // A failure leaves whatever rectangles were computed before it.
                Log.d(TAG, "exception in onSizeChanged:" + ex.toString());
                ex.printStackTrace();
            }
        }
    }

    /**
     * Consumes every event. The close hit test is a corner region rather than the exact rectangle:
     * in portrait any point left of the button's right edge and above its bottom, in landscape any
     * point right of its left edge and above its bottom, each widened by a margin.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean bHitClose;
        float x = event.getX();
        float y = event.getY();
        bHitClose = false;

        // magic number used to make buttons act more reasonable
        float magicmargin = (m_isPortrait ? (int)(0.018*m_width) : (int)(0.018*m_height));

        // After dismissal, touches are swallowed with no effect.
        if(!m_dismissed) {
            if (m_isPortrait) {
                if (m_closeButtonBm != null && !m_closeButtonBm.isRecycled() && x < m_closeButtonRect.right + magicmargin && y < m_closeButtonRect.bottom + magicmargin) bHitClose = true;
            } else {
                if (m_closeButtonBm != null && !m_closeButtonBm.isRecycled() && x >= m_closeButtonRect.left - magicmargin && y < m_closeButtonRect.bottom + magicmargin) bHitClose = true;
            }

            // Only a press that starts on the close area shows the pressed state.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (bHitClose) setCloseButtonState(true);
            }
            // The release decides the action from where the finger lifts, not where it went down:
            // on the close area it dismisses, anywhere else it opens the install link; other
            // actions, such as moves, change nothing.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setCloseButtonState(false);

                if (!bHitClose) performClick();
                else dismiss();
            }
        }

        // Returning true keeps the rest of each gesture coming to this view.
        return true;
    }

    /**
     * The back key dismisses the ad and is consumed; other keys get the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean bRet = false;

        if(keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
            bRet = true;
        } else {
            bRet = super.onKeyUp(keyCode, event);
        }

        return bRet;
    }

    /**
     * Losing window focus, for example when another activity or dialog comes in front, dismisses
     * the ad.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if(!hasWindowFocus)
            dismiss();
    }

    /**
     * The first call marks the view dismissed and sends onViewClosed; later calls from the back
     * key, focus loss, touches or performClick do nothing. It does not remove the view from any
     * layout.
     */
    public void dismiss() {
        if(!m_dismissed) {
            Log.d(TAG, "closed by user");
            m_dismissed = true;
            if (m_listener != null)
                m_listener.onViewClosed(this);
        }
    }

    /**
     * Redraws only when the pressed state actually changes, so repeated releases cause no extra
     * draws.
     */
    void setCloseButtonState(boolean bDown) {
        if(m_closeButtonIsDown != bDown) {
            m_closeButtonIsDown = bDown;
            invalidate();
        }
    }

    /**
     * Opens the ad's install link, then dismisses. A failure while reading the ad or starting the
     * activity is logged and the view is still dismissed; the super call runs any attached click
     * listener and accessibility handling either way.
     */
    @Override
    public boolean performClick() {
        if(!m_dismissed) {
            try {
                // The listener hears of the click before the link is resolved, so it is told even
                // if opening the store fails.
                if(m_listener != null)
                    m_listener.onAdClicked(this, m_ad);
                String packageName = m_ad.getString("packagename");
                Log.d(TAG, "install game: " + packageName);

                String prefixGoogle = "https://play.google.com/store/apps/details?";
                String prefixAmazon = "http://www.amazon.com/gp/mas/dl/android?";

                String market = null;
                try {
                    // The host app's manifest meta-data key fgl.market selects the store; any
                    // lookup failure leaves market null and falls back to the default link.
                    ApplicationInfo ai = m_context.getPackageManager()
                            .getApplicationInfo(m_context.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
                    Bundle aBundle = ai.metaData;
                    if(aBundle != null) {
                        market = aBundle.getString("fgl.market");
                    }
                } catch(Exception ex) {
                }

                String installLink;
                // The store-specific link is used only when the market is amazon and the ad
                // supplies one; otherwise install_link is required and its absence throws.
                if(market != null && market.equals("amazon") && m_ad.has("install_link_amazon")) {
                    installLink = m_ad.getString("install_link_amazon");
                } else {
                    installLink = m_ad.getString("install_link");
                }
                Log.d(TAG, "install link: " + installLink);
                // try to transform store web links to market:// or amzn:// links
                if(installLink.startsWith(prefixGoogle)) {
                    // Keeps the query after the web prefix and puts it under the market scheme, so
                    // the same query opens the Google Play app rather than a browser.
                    installLink = "market://details?" + installLink.substring(prefixGoogle.length());
                    Log.d(TAG, "rewritten as market link: " + installLink);
                } else if(installLink.startsWith(prefixAmazon)) {
                    // Same rewrite for the Amazon web prefix into the amzn scheme; links with
                    // neither prefix are opened unchanged.
                    installLink = "amzn://apps/android?" + installLink.substring(prefixAmazon.length());
                    Log.d(TAG, "rewritten as amzn link: " + installLink);
                }
                // ACTION_VIEW lets the system pick the app that handles the link's scheme.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(installLink));
                m_context.startActivity(intent);
            } catch (Exception ex) {
                Log.d(TAG, "exception launching market intent: " + ex.toString());
                ex.printStackTrace();
            }
            // Reached after success or failure, so a click always ends the ad.
            dismiss();
        }

        return super.performClick();
    }

    /**
     * Finds a text size at which the text, wrapped to the given width, is no taller than the given
     * height, and leaves that size set on the paint, which is how callers apply it. The size
     * starts equal to the height in pixels. The returned rectangle sits at the origin, and its
     * width equals the width argument because a StaticLayout reports its wrap width.
     */
    protected Rect resizeFont(String measuredText, TextPaint textPaint, int width, int height)
    {
        float size = height;
        Rect ret = new Rect(0, 0, 0, 0);

        boolean bTooBig = true;
        do {
            textPaint.setTextSize(size);
            // Spacing multiplier 1 and extra 0 match the layouts onDraw builds for the title and
            // description at the same widths, so the measured height is the drawn height.
            StaticLayout tempLayout = new StaticLayout(measuredText, textPaint, width, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
            ret.right = tempLayout.getWidth();
            ret.bottom = tempLayout.getHeight();

            int lineHeight = tempLayout.getHeight();
            bTooBig = (lineHeight > height);
            if(bTooBig) {
                // The step shrinks with the overshoot: 25 at 100 pixels or more, 10 at 40 or more,
                // else 1. For a 100-pixel box whose text lays out 250 high, the size drops from
                // 100 to 75, then by 10 or 1 as it nears the fit.
                if ((lineHeight - height) >= 100) {
                    size -= 25;
                } else if ((lineHeight - height) >= 40) {
                    size -= 10;
                } else {
                    size -= 1;
                }
            }
        } while ( bTooBig );

        return ret;
    }

    /**
     * Draws the background, close button, icon, title, description, promo and CTA from the
     * rectangles set by onSizeChanged; with the same guard as onSizeChanged it draws nothing after
     * a failed constructor. The StaticLayouts are rebuilt each frame from the paints whose sizes
     * resizeFont set.
     */
    @SuppressLint({ "DrawAllocation", "DefaultLocale" })
    @Override
    protected void onDraw(Canvas canvas) {
        if(m_iconBm != null && !m_iconBm.isRecycled() &&
            m_promoBm != null && !m_promoBm.isRecycled() &&
            m_closeButtonBm != null && !m_closeButtonBm.isRecycled() &&
            m_backgroundPaint != null)
        {
            long curMillis = System.currentTimeMillis();
            long curAnimTime = curMillis - m_animStartMillis;
            // Elapsed time is clamped to 0 to 1000 ms, so a clock change cannot push the scale
            // outside the pulse.
            if(curAnimTime < 0) curAnimTime = 0;
            if(curAnimTime > 1000) curAnimTime = 1000;
            float ctaButtonScale = 1;
            // Scale is 0.8 + 0.2·cos(6πt/1000): three pulses in one second between 1.0 and 0.6,
            // e.g. 0.6 at about 167 ms and back to 1.0 at 333 ms. Without an Activity context the
            // button stays at full size, since no redraws are scheduled.
            if(curAnimTime < 1000 && m_context instanceof Activity) {
                ctaButtonScale = 0.8f + 0.2f * (float)Math.cos(curAnimTime * Math.PI * 6.0 / 1000.0);
            }

            // Fills the whole canvas with the gray gradient.
            canvas.drawPaint(m_backgroundPaint);

            canvas.save();
            // draw close button in rect; draw bm; restore state
            canvas.translate(m_closeButtonRect.left + (m_closeButtonRect.right - m_closeButtonRect.left)/2, m_closeButtonRect.top + (m_closeButtonRect.bottom - m_closeButtonRect.top)/2);
            // Because the origin was moved to the button's center, the pressed 90% scale shrinks
            // it about its center; the bitmap is then drawn in a same-size rectangle centered on
            // that origin.
            if(m_closeButtonIsDown)
                canvas.scale(0.90f, 0.90f);
            canvas.drawBitmap(m_closeButtonBm, null, new Rect(-(m_closeButtonRect.right - m_closeButtonRect.left)/2, -(m_closeButtonRect.bottom - m_closeButtonRect.top)/2, -(m_closeButtonRect.right - m_closeButtonRect.left)/2 + (m_closeButtonRect.right - m_closeButtonRect.left), -(m_closeButtonRect.bottom - m_closeButtonRect.top)/2 + (m_closeButtonRect.bottom - m_closeButtonRect.top)), m_imagePaint);
            canvas.restore();

            canvas.save();
            canvas.translate(m_iconRect.left, m_iconRect.top);
            // Icon and promo are stretched to their rectangles, whose aspect ratios were already
            // matched to the bitmaps in onSizeChanged.
            canvas.drawBitmap(m_iconBm,  null, new Rect(0, 0, m_iconRect.width(), m_iconRect.height()), m_imagePaint);
            canvas.restore();

            // The title is left-aligned in a rectangle as wide as resizeFont's wrap width, at the
            // font size resizeFont left on the paint.
            StaticLayout titleTextStaticLayout = new StaticLayout(m_appTitleText, m_titleTextPaint, m_titleTextRect.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            canvas.save();
            canvas.translate(m_titleTextRect.left, m_titleTextRect.top);
            titleTextStaticLayout.draw(canvas);
            canvas.restore();

            StaticLayout descriptionTextStaticLayout = new StaticLayout(m_appDescriptionText, m_descriptionTextPaint, m_descriptionTextRect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
            canvas.save();
            canvas.translate(m_descriptionTextRect.left, m_descriptionTextRect.top);
            descriptionTextStaticLayout.draw(canvas);
            canvas.restore();

            canvas.save();
            canvas.translate(m_promoRect.left, m_promoRect.top);
            canvas.drawBitmap(m_promoBm,  null, new Rect(0, 0, m_promoRect.width(), m_promoRect.height()), m_imagePaint);
            canvas.restore();

            // The CTA layout wraps at the full button width, though its font was fitted to 90% of
            // it, and ALIGN_CENTER centers each line across the button.
            StaticLayout ctaLayout = new StaticLayout(m_ctaText, m_ctaButtonTextPaint, m_ctaButtonRect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
            canvas.save();
                // Translate to the center, scale, then translate back by half the size, so the
                // pulse scales the button about its center and the origin ends at the button's
                // top-left corner.
                canvas.translate(m_ctaButtonRect.left + m_ctaButtonRect.width()/2, m_ctaButtonRect.top + m_ctaButtonRect.height()/2);
                canvas.scale(ctaButtonScale, ctaButtonScale);
                canvas.translate(-m_ctaButtonRect.width()/2, -m_ctaButtonRect.height()/2);
                // Corner radius is 10% of the button height.
                canvas.drawRoundRect(new RectF(0, 0, m_ctaButtonRect.width(), m_ctaButtonRect.height()), 0.1f*m_ctaButtonRect.height(), 0.1f*m_ctaButtonRect.height(), m_ctaButtonPaint);
                // Moves down by half the height left over below the text, so the text sits
                // vertically centered in the button.
                canvas.translate(0, (float)(Math.floor((m_ctaButtonRect.height() - ctaLayout.getHeight()) / 2)));
                ctaLayout.draw(canvas);
            canvas.restore();

            // While the pulse runs, each frame requests the next through runOnUiThread; after one
            // second no more redraws are queued and the button rests at scale 1.
            if(curAnimTime < 1000 && m_context instanceof Activity) {
                ((Activity) m_context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        invalidate();
                    }
                });
            }
        }
    }
}
