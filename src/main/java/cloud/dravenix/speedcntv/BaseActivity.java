package cloud.dravenix.speedcntv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Base of the app's screens: onCreate hands over to the subclass's initView.
 */
public abstract class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    protected abstract void initView();

    public void startWithoutExtras(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }
}
