package rsea.tool.util;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common parent of the library's screens.
 */
public class BaseActivity extends AppCompatActivity {
}
