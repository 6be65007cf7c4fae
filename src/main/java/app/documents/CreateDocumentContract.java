/*
 * Wraps the system create-document picker as an activity-result contract. createIntent builds a
 * CREATE_DOCUMENT intent for the MIME type fixed at construction, using the input string as the
 * suggested title, and parseResult turns the returned intent into the chosen document Uri.
 */
package app.documents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import kotlin.jvm.internal.Intrinsics;

public final class CreateDocumentContract extends ActivityResultContract {
  public final String mimeType;

  public CreateDocumentContract(String mimeType) {
    this.mimeType = mimeType;
  }

  @Override
  public final SynchronousResult getSynchronousResult(Context context, Object input) {
    Intrinsics.checkNotNullParameter(input, "input");
    // Null means there is no synchronous result, so the launcher always starts the picker.
    return null;
  }

  @Override
  public final Object parseResult(int resultCode, Intent intent) {
    Object uri = null;
    // Any result but RESULT_OK drops the intent, so cancellation yields a null Uri.
    if(resultCode != Activity.RESULT_OK) {
      intent = null;
    }

    if(intent != null) {
      uri = intent.getData();
    }

    return uri;
  }

  @Override
  public final Intent createIntent(Context context, Object input) {
    // The input must be a String; any other type fails this cast with a ClassCastException before
    // the null check runs.
    String title = (String) input;
    Intrinsics.checkNotNullParameter(title, "input");
    Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT").setType(this.mimeType).putExtra("android.intent.extra.TITLE", title);
    Intrinsics.checkNotNullExpressionValue(intent, "Intent(Intent.ACTION_CRE…ntent.EXTRA_TITLE, input)");
    return intent;
  }
}
