/*
 * Stand-in for the outside sign-in service behind Login and Create account (More screen). The real
 * service signs the user in with a provider and hands back the identity; this one asks for an
 * e-mail address and hands back that e-mail, an identifier made from it, a provider name and a
 * token.
 */
package signin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import java.util.Locale;
import java.util.UUID;

public final class SignInDialog {

	public interface Listener {
		void onSignedIn(String email, String identifier, String provider, String token);
	}

	private SignInDialog() {
	}

	public static void show(Context context, final Listener listener) {
		final EditText emailEdit = new EditText(context);
		emailEdit.setId(android.R.id.edit);
		emailEdit.setHint("E-mail address");
		emailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		new AlertDialog.Builder(context).setTitle("Sign in").setView(emailEdit)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String email = emailEdit.getText().toString().trim();
						if (email.length() > 0) {
							listener.onSignedIn(email, "email:" + email.toLowerCase(Locale.US), "Email",
									UUID.randomUUID().toString());
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}
}
