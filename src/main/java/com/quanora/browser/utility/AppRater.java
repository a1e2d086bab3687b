/*
 * Decides on each app launch whether to show a rating dialog, and shows it. app_launched keeps its
 * counters in a private preferences file and, once enough launches and days have passed, resets
 * them and calls showRateDialog with the same pending editor. Each dialog button stores the user's
 * answer through saveResult, which stops all later prompting until reinitSharedPreferences clears
 * the stored keys. The partner code picks the dialog theme, button colors, app name and store
 * package, and only two codes enable the prompt at all.
 */
package com.quanora.browser.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanora.Utils.Utils;
import com.quanora.browser.R;

public class AppRater
{
    /**
     * Name of the private preferences file that holds every key below; reinitSharedPreferences
     * clears the same keys.
     */
    private final static String CONFIG_NAME = "apprater";


    //CONSTANTES POUR LE DELAY INITIAL
    //Nombre de lancement avant affichage
    private final static int LAUNCHES_UNTIL_PROMPT = 3;

    //nombre maximal d'affichages de la demande
    private final static int MAX_LAUNCHES = 2;

    //delay en jours apres le lancement de l'app
    private final static int DAYS_UNTIL_PROMPT = 5;

    /**
     * Launches since the first counted launch or since the last prompt; reset to 0 each time the
     * dialog is shown.
     */
    private static String LAUNCH_COUNT_RATING = "launch_count_rating";

    /**
     * Despite the name, this counts dialog displays: it is written only when the dialog is shown,
     * and it is capped by MAX_LAUNCHES.
     */
    private static String TOTAL_LAUNCH_COUNT_RATING = "total_launch_count_rating";

    /**
     * Millisecond timestamp that the day delay is measured from; set on the first counted launch
     * and moved to the display time after each prompt.
     */
    private static String DATE_FIRSTLAUNCH_RATING = "date_firstlaunch";

    /**
     * Stored answer; 0, the default read back when the key is absent, means the user has not
     * answered, so prompting continues.
     */
    private static String RESULT_RATING = "result";

    /**
     * Answer codes written by the three dialog buttons; any nonzero stored value ends prompting.
     */
    private static int RESULT_POSITIVE = 1;

    private static int RESULT_NEUTRAL = 2;

    private static int RESULT_NEGATIVE = 3;

    /**
     * Requires a non-null partnerCode, since equals is called on it. Only the codes HOLLY and SKY
     * go on; any other code returns without touching preferences.
     */
    public static void app_launched(final Context mContext, String partnerCode)
    {
        boolean shouldBeDisplayed = false;

        if (partnerCode.equals("HOLLY") || partnerCode.equals("SKY"))
        {
            shouldBeDisplayed = true;
        }

        if (shouldBeDisplayed)
        {
            SharedPreferences prefs = mContext.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);

            int rating_result = prefs.getInt(RESULT_RATING, 0);

            // Once any answer is stored, launches are no longer counted.
            if (rating_result == 0)
            {
                SharedPreferences.Editor editor = prefs.edit();

                // The total is read and incremented here but saved only when the dialog is shown,
                // so it counts displays rather than launches.
                long total_launch_count = prefs.getLong(TOTAL_LAUNCH_COUNT_RATING, 0);
                total_launch_count++;

                long launch_count = prefs.getLong(LAUNCH_COUNT_RATING, 0);
                launch_count++;
                // The launch count is saved on every counted launch, whether or not the dialog
                // appears.
                editor.putLong(LAUNCH_COUNT_RATING, launch_count);

                Long date_firstLaunch = prefs.getLong(DATE_FIRSTLAUNCH_RATING, 0);

                // 0 is the default for a missing key, so this branch marks the first counted
                // launch.
                if (date_firstLaunch == 0)
                {
                    date_firstLaunch = System.currentTimeMillis();
                    editor.putLong(DATE_FIRSTLAUNCH_RATING, date_firstLaunch);
                }

                // With MAX_LAUNCHES at 2, a third display is blocked: after two prompts the stored
                // total is 2, so the next launch computes 3 and stops here.
                if (total_launch_count <= MAX_LAUNCHES)
                {
                    if (launch_count >= LAUNCHES_UNTIL_PROMPT)
                    {
                        // The delay is 5 * 24 * 60 * 60 * 1000 = 432,000,000 ms, five days, which
                        // still fits in an int. Example: launches on days 0, 1 and 2 leave
                        // launch_count at 3 but fail this test, so the prompt waits for the first
                        // launch on or after day 5.
                        if (System.currentTimeMillis() >= date_firstLaunch +
                                (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000))
                        {
                            // Resetting the date and the count restarts both waits, so a second
                            // prompt needs three more launches and five more days.
                            editor.putLong(TOTAL_LAUNCH_COUNT_RATING, total_launch_count);
                            editor.putLong(DATE_FIRSTLAUNCH_RATING, System.currentTimeMillis());
                            editor.putLong(LAUNCH_COUNT_RATING, 0);
                            // The dialog is shown before these values are committed; the commit
                            // below runs as soon as show() returns, before any button can be
                            // pressed.
                            showRateDialog(mContext, editor, partnerCode);
                        }
                    }
                }

                // Commits the incremented launch count, the first-launch date and, if the dialog
                // was shown, the reset values, all together.
                editor.commit();
            }
        }
    }

    /**
     * Removes the answer and all counters, so the next app_launched starts from a first launch and
     * prompting becomes possible again.
     */
    public static void reinitSharedPreferences(final Context mContext)
    {
        SharedPreferences prefs = mContext.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove(RESULT_RATING);
        editor.remove(TOTAL_LAUNCH_COUNT_RATING);
        editor.remove(LAUNCH_COUNT_RATING);
        editor.remove(DATE_FIRSTLAUNCH_RATING);
        editor.commit();
    }

    /**
     * HOLLY gets its own theme and button color, and every other code gets the SKY ones. The
     * editor is kept by the button listeners and used to store the answer.
     */
    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor, final String partnerCode)
    {
        AlertDialog.Builder adb;

        if (partnerCode.equals("HOLLY")) {
            adb = new AlertDialog.Builder(mContext, R.style.HollyDialogTheme);
        }
        else {
            adb = new AlertDialog.Builder(mContext, R.style.SkyDialogTheme);
        }

        //Title Personalisé
        TextView title = new TextView(mContext);
        title.setTextColor(Color.BLACK);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setTypeface(Typeface.DEFAULT);
        title.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) title.getLayoutParams())
                .setMargins(40, 30, 40, 0);
        title.setPadding(70, 70, 70, 0);
        title.setGravity(Gravity.LEFT);

        // rate_title is used as a format string with the partner's app name as its single
        // argument.
        title.setText(String.format(mContext.getString(R.string.rate_title), GetAppName(partnerCode)));
        adb.setCustomTitle(title);

        adb.setMessage(mContext.getString(R.string.rate_txt));

        adb.setPositiveButton(R.string.tiptop, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // The answer is saved before the store page is opened, so it is persisted even if
                // starting that activity fails.
                saveResult(editor, RESULT_POSITIVE);
                dialog.dismiss();
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + GetPackageName(partnerCode))));
            }
        });

        adb.setNegativeButton(R.string.decent, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // The negative answer opens the app's own deep-link contact route with id 1; the
                // neutral button below uses id 2.
                saveResult(editor, RESULT_NEGATIVE);
                dialog.dismiss();
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.getDeepLinkScheme(mContext) + "://link/contact/1")));
            }
        });

        adb.setNeutralButton(R.string.couldBeBetter, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                saveResult(editor, RESULT_NEUTRAL);
                dialog.dismiss();
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.getDeepLinkScheme(mContext) + "://link/contact/2")));
            }
        });

        //Personalisation -------------------------------------------------------------------------------------------------------------------------------------------------------
        AlertDialog dialog = adb.create();
        // The buttons are looked up only after show(), because AlertDialog creates them when the
        // dialog is shown and getButton returns null before that.
        dialog.show();
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        if (partnerCode.equals("HOLLY")) {
            positiveButton.setBackgroundResource(R.color.lorlarix);
            neutralButton.setBackgroundResource(R.color.lorlarix);
            negativeButton.setBackgroundResource(R.color.lorlarix);
        } else {
            positiveButton.setBackgroundResource(R.color.sky);
            neutralButton.setBackgroundResource(R.color.sky);
            negativeButton.setBackgroundResource(R.color.sky);
        }

        // Each button is made as wide as the dialog and centered with side margins of 70; the
        // neutral one also gets top and bottom margins of 30 to space it from the others.
        LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
        positiveButtonLL.setMargins(70, 50, 70, 0);
        positiveButtonLL.gravity = Gravity.CENTER;
        positiveButtonLL.width = LinearLayout.LayoutParams.MATCH_PARENT;
        positiveButtonLL.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        positiveButton.setLayoutParams(positiveButtonLL);

        LinearLayout.LayoutParams neutralButtonLL = (LinearLayout.LayoutParams) neutralButton.getLayoutParams();
        neutralButtonLL.setMargins(70, 30, 70, 30);
        neutralButtonLL.gravity = Gravity.CENTER;
        neutralButtonLL.width = LinearLayout.LayoutParams.MATCH_PARENT;
        neutralButtonLL.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        neutralButton.setLayoutParams(neutralButtonLL);

        LinearLayout.LayoutParams negativeButtonLL = (LinearLayout.LayoutParams) negativeButton.getLayoutParams();
        negativeButtonLL.setMargins(70, 30, 70, 0);
        negativeButtonLL.gravity = Gravity.CENTER;
        negativeButtonLL.width = LinearLayout.LayoutParams.MATCH_PARENT;
        negativeButtonLL.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        negativeButton.setLayoutParams(negativeButtonLL);
    }

    /**
     * Store package id opened by the positive button: one for HOLLY, the other for every other
     * code.
     */
    private static String GetPackageName(String partnerCode)
    {
        return partnerCode.equals("HOLLY") ? "com.lorlarix" : "quanora.sky.sport";
    }

    /**
     * App name put into the dialog title, chosen the same way.
     */
    private static String GetAppName(String partnerCode)
    {
        return partnerCode.equals("HOLLY") ? "LorlaRix" : "Sky";
    }

    /**
     * Commits at once because the click comes after app_launched has already committed; this also
     * writes any other change still pending on the shared editor.
     */
    private static void saveResult(SharedPreferences.Editor editor, int result)
    {
        editor.putInt(RESULT_RATING, result);
        editor.commit();
    }
}
