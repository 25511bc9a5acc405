package com.priralia.lorocam_sdk22;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;

import com.priralia.media.CameraDoer;

import java.util.ArrayList;
import java.util.List;

/**
 * Clase para la actividad Configuraciones
 */
public class Settings extends Activity {
    /**
     * Set by the activity's onCreate so the nested static fragment can start MainActivity and
     * finish this activity. Because it is static, it holds the most recently created Settings
     * instance.
     */
    private static Activity staticParent;
    public static boolean staticIsFirstBoot = false;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before the fragment is added, because the fragment checks this flag in its own
        // onCreate. A missing extra counts as false.
        staticIsFirstBoot = getIntent().getBooleanExtra("isFirstBoot", false);
        staticParent = this;
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment()).commit();
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The XML must declare the keys lp_video_size_back, lp_video_size_front,
            // cb_show_video_logo and pr_about, since the setters below cast and use them without
            // null checks.
            addPreferencesFromResource(R.xml.preferences);

            // These run before the first-boot redirect so the default video sizes are written to
            // the shared preferences first. CameraDoer parses those values and cannot handle an
            // empty one.
            setLpVideoSizeBack();
            setLpVideoSizeFront();
            setCbShowVideoLogo();
            setPrAbout();

            // en el primer arranque se regresa directamente a la app
            if (staticIsFirstBoot) {

                Intent i = new Intent(staticParent, MainActivity.class);
                startActivity(i);
                // Finishing the parent keeps Settings off the back stack, so the user does not
                // return here from MainActivity.
                staticParent.finish();
            }
        }

        /**
         * Fija el valor el comportamiento del listPreference de la resolución de video
         * posterior
         */
        private void setLpVideoSizeBack() {
            ListPreference lpVideoSize =
                    (ListPreference) findPreference("lp_video_size_back");

            // Opens and releases the back camera to read its sizes, sorted largest first.
            List<Camera.Size> videoSizes = CameraDoer.getStaticVideoSizesBack();
            // Labels and values come from the same list in the same order, so entry i and value i
            // describe the same size.
            List<String> strVideoSizes = videoSizesToString(videoSizes);
            List<String> strVideoSizeValues = videoSizeValuesToString(videoSizes);

            CharSequence[] entries =
                    strVideoSizes.toArray(new CharSequence[strVideoSizes.size()]);
            CharSequence[] entryValues =
                    strVideoSizeValues.toArray(new CharSequence[strVideoSizeValues.size()]);

            lpVideoSize.setEntries(entries);
            lpVideoSize.setEntryValues(entryValues);

            // A default is chosen only when nothing is stored yet, so an earlier user choice is
            // kept. setValueIndex also persists the chosen value.
            if (lpVideoSize.getValue() == null || lpVideoSize.getValue().isEmpty())
                lpVideoSize.setValueIndex(getFirst4_3(videoSizes));
        }

        /**
         * Fija el valor el comportamiento del listPreference de la resolución de video
         * frontal
         */
        private void setLpVideoSizeFront() {
            ListPreference lpVideoSize =
                    (ListPreference) findPreference("lp_video_size_front");

            List<Camera.Size> videoSizes = CameraDoer.getStaticVideoSizesFront();
            List<String> strVideoSizes = videoSizesToString(videoSizes);
            List<String> strVideoSizeValues = videoSizeValuesToString(videoSizes);

            CharSequence[] entries =
                    strVideoSizes.toArray(new CharSequence[strVideoSizes.size()]);
            CharSequence[] entryValues =
                    strVideoSizeValues.toArray(new CharSequence[strVideoSizeValues.size()]);

            lpVideoSize.setEntries(entries);
            lpVideoSize.setEntryValues(entryValues);

            if (lpVideoSize.getValue() == null || lpVideoSize.getValue().isEmpty())
                lpVideoSize.setValueIndex(getFirst4_3(videoSizes));
        }

        /**
         * Genera una lista con formato "ancho" x "alto" "[ar x:y]" en base a los tamaños de los
         * videos
         *
         * @param videoSizes lista de tamaños a ser convertidos
         * @return lista en formato de dos cifras y ratio de aspecto en formato [x:y]
         */
        private List<String> videoSizesToString(List<Camera.Size> videoSizes) {
            List<String> strSizes = new ArrayList<>();

            for (Camera.Size size : videoSizes) {
                int horizontal = size.width;
                int vertical = size.height;
                String aspectRatio = getAspectRatio(horizontal, vertical);

                // Label example: 1920 x 1080 [16:9]. Only the entry values are parsed later, never
                // these labels.
                strSizes.add(String.valueOf(horizontal) + " x " + String.valueOf(vertical)
                        + " " + aspectRatio);
            }

            return strSizes;
        }

        /**
         * Devuelve el ratio de aspecto en formato [x:y] a partir de las dimensiones del video
         *
         * @param h Ancho en "píxeles"
         * @param v Alto en "píxeles"
         * @return String del ratio de aspecto, ej. [16:9]
         */
        private String getAspectRatio(int h, int v) {
            // Both sides are divided by their greatest common divisor. 1920x1080 has divisor 120
            // and gives [16:9]; 640x480 has divisor 160 and gives [4:3].
            int gcd = greatestCommonDivisor(h, v);

            return "[" + h / gcd + ":" + v / gcd + "]";
        }

        /**
         * Devuelve el Mayor Divisor Común de dos enteros
         *
         * @param a Primer número
         * @param b Segundo número
         * @return Devuelve el MDC
         */
        private int greatestCommonDivisor(int a, int b) {
            // Euclid's algorithm: (1920, 1080) -> (1080, 840) -> (840, 240) -> (240, 120) -> (120,
            // 0), result 120.
            return b != 0 ? greatestCommonDivisor(b, a % b) : a;
        }

        /**
         * Devuelve la primera resolución con ratio de aspecto nativo [4:3]
         *
         * @param videoSizes Lista de las resoluciones de video
         * @return Devuelve el indice de la primera resolución con ratio de aspecto nativo
         */
        private int getFirst4_3(List<Camera.Size> videoSizes) {
            int i;
            for (i = 0; i < videoSizes.size(); i++) {
                // Only an exact reduced ratio matches: 1440x1080 reduces to [4:3], while 720x480
                // reduces to [3:2] and is skipped. With sizes sorted largest first, the first
                // match is the largest 4:3 size.
                if (getAspectRatio(videoSizes.get(i).width, videoSizes.get(i).height).equals("[4:3]"))
                    return i;
            }

            // With no 4:3 size, or an empty list, index 0 is used.
            return 0;
        }

        /**
         * Genera una lista con formato "ancho" x "alto" en base a los tamaños de los video
         *
         * @param videoSizes lista de tamaños a ser convertidos
         * @return lista en formato de dos cifras "ancho" + "x" + "alto", ej. 1920x1080,
         *         640x480
         */
        private List<String> videoSizeValuesToString(List<Camera.Size> videoSizes) {
            List<String> strSizes = new ArrayList<>();

            for (Camera.Size size : videoSizes)
                strSizes.add(String.valueOf(size.width)
                        + "x" + String.valueOf(size.height));

            return strSizes;
        }

        /**
         * Fija el valor el comportamiento del checkBoxPreference de mostar el logo en los videos
         */
        private void setCbShowVideoLogo() {
            CheckBoxPreference cbShowVideoLogo =
                    (CheckBoxPreference) findPreference("cb_show_video_logo");

            cbShowVideoLogo.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            CheckBoxPreference cbShowVideoLogo =
                                    (CheckBoxPreference) preference;

                            // The click has already toggled the box. Forcing it back to checked
                            // keeps the option on, and the premium prompt is shown instead.
                            cbShowVideoLogo.setChecked(true);
                            showBuyPremium();

                            return true;
                        }

                    });
        }

        /**
         * Fija el valor del preference de información
         */
        private void setPrAbout() {
            Preference prAbout = findPreference("pr_about");

            prAbout.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            showAbout();

                            return true;
                        }

                    });
        }

        /**
         * Muestra la información relevante sobre la aplicación
         */
        private void showAbout() {
            String msg = getResources().getString(R.string.about_text) + "\n\n"
                    + getResources().getString(R.string.my_email);

            AlertDialog alertDialog =
                    new AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle(getResources().getString(R.string.about));
            alertDialog.setMessage(msg);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }

        /**
         * Muestra alerta de quieres comprar una versión premium
         */
        private void showBuyPremium() {
            AlertDialog alertDialog =
                    new AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle(getResources().getString(R.string.need_support));
            alertDialog.setMessage(getResources().getString(R.string.buy_premium));
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            try {
                                // The market URL is tried first; if no activity handles it, the
                                // https URL is opened instead.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                        getResources().getString(R.string.url_premium_market))));
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                        getResources().getString(R.string.url_premium_https))));
                            }
                        }
                    });
            alertDialog.show();
        }
    }
}
