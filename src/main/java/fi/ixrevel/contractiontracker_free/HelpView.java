/*
 * Shows the help screen: three bulleted sections, each a title and two paragraphs from string
 * resources, rendered as HTML in one TextView. A second TextView holds an about block with the app
 * name, the installed version name read from the package manager, and contact text whose web
 * address is made clickable.
 */
package fi.ixrevel.contractiontracker_free;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.regex.Pattern;

public class HelpView extends Fragment {
	private static final String TAG = HelpView.class.getSimpleName();
	/**
	 * Three section titles and two paragraphs per section, filled from string resources in
	 * onCreateView.
	 */
	private String[] helpTitlesArray = new String[3];
	private String[] helpContentsArray = new String[6];

	static HelpView newInstance() {
		Log.d(TAG, "newInstance");
		return new HelpView();
	}

	/**
	 * Getting resource image from string
	 * 
	 */

	private Html.ImageGetter imgGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {
			int id = getResources().getIdentifier(source, "drawable", "fi.ixrevel.contractiontracker");
			Drawable d = getResources().getDrawable(id);

			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

			return d;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScrollView rootView = (ScrollView) inflater.inflate(R.layout.helpview, container, false);

		helpTitlesArray[0] = getString(R.string.helpGraphTitle);
		helpTitlesArray[1] = getString(R.string.helpListTitle);
		helpTitlesArray[2] = getString(R.string.helpSendTitle);
		helpContentsArray[0] = getString(R.string.helpGraphText1);
		helpContentsArray[1] = getString(R.string.helpGraphText2);
		helpContentsArray[2] = getString(R.string.helpListText1);
		helpContentsArray[3] = getString(R.string.helpListText2);
		helpContentsArray[4] = getString(R.string.helpSendText1);
		helpContentsArray[5] = getString(R.string.helpSendText2);

		TextView helpText = (TextView) rootView.findViewById(R.id.helpViewText);
		helpText.setText(Html.fromHtml("<h4>\u2022" + helpTitlesArray[0] + "</h4>" + helpContentsArray[0] + "<br/>" + helpContentsArray[1] + "<br/>" + "<h4>\u2022"
				+ helpTitlesArray[1] + "</h4>" + helpContentsArray[2] + "<br/>" + helpContentsArray[3] + "<br/>"

				+ "<h4>\u2022" + helpTitlesArray[2] + "</h4>" + helpContentsArray[4] + "<br/><br/>" + helpContentsArray[5] + "<br/><br/>"));

		// About version
		PackageInfo pInfo = null;
		try {
			// The version name shown in the about block comes from the installed package's info.
			pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String versionInfo = pInfo.versionName;

		// Build the about text
		String aboutTitle = getString(R.string.app_name);
		String aboutText = "Example Health Oy\nwww.examplehealth.example";
		String versionString = String.format("Version: %s", versionInfo);

		TextView helpText2 = (TextView) rootView.findViewById(R.id.helpViewText2);
		helpText2.setText(aboutTitle + "\n" + versionString + "\n" + aboutText);
		Pattern pattern = Pattern.compile("examplehealth.example");
		Linkify.addLinks(helpText2, pattern, "http://");

		return rootView;
	}

}
