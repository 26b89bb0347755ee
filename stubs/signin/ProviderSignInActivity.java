package signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the providers' sign-in services (Google, Facebook, LINE, Twitter), which are not
 * rebuilt here: one plain screen that signs an account name in with the provider named in the
 * intent and returns its open id (the same for the same provider and name), the name and a new
 * token. signOut forgets the provider's account.
 */
public class ProviderSignInActivity extends Activity {
    public static final String EXTRA_PROVIDER = "provider";
    public static final String EXTRA_OPEN_ID = "openId";
    public static final String EXTRA_ACCOUNT = "account";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_ERROR = "error";
    public static final Map<String, String> signedIn = new ConcurrentHashMap<>();

    public EditText account;
    public Button signIn;
    public Button cancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String provider = getIntent().getStringExtra(EXTRA_PROVIDER);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(provider + " 登入");
        account = new EditText(this);
        account.setHint("帳號");
        signIn = new Button(this);
        signIn.setText("登入");
        cancel = new Button(this);
        cancel.setText("取消");
        layout.addView(title);
        layout.addView(account);
        layout.addView(signIn);
        layout.addView(cancel);
        setContentView(layout);
        signIn.setOnClickListener(v -> {
            String name = account.getText().toString().trim();
            Intent data = new Intent();
            if (name.isEmpty()) {
                setResult(RESULT_FIRST_USER, data.putExtra(EXTRA_ERROR, "empty account"));
            } else {
                signedIn.put(provider, name);
                data.putExtra(EXTRA_OPEN_ID, UUID.nameUUIDFromBytes((provider + ":" + name).getBytes()).toString());
                data.putExtra(EXTRA_ACCOUNT, name);
                data.putExtra(EXTRA_TOKEN, UUID.randomUUID().toString());
                setResult(RESULT_OK, data);
            }
            finish();
        });
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    public static void signOut(String provider) {
        signedIn.remove(provider);
    }
}
