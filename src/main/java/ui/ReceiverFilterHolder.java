/*
 * Lets a plain Activity use AndroidX ActivityResultContract objects. A launch first tries the
 * contract's synchronous result; otherwise the platform request's answer returns through
 * onActivityResult or onRequestPermissionsResult and is routed by request code to the registered
 * callback. Registrations must happen in the same order on each creation so the request codes
 * still line up after the activity is recreated.
 */
package ui;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityOptionsCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The screens' base activity. registerForActivityResult keeps each contract with its callback; the
 * request code of a launch is the index of its registration. The permission contract goes through
 * requestPermissions, every other contract through startActivityForResult.
 */
public abstract class ReceiverFilterHolder extends Activity {
    /**
     * The two lists run in parallel, so one index holds a registration's contract and its
     * callback.
     */
    private final List<ActivityResultContract> contracts = new ArrayList<>();
    private final List<ActivityResultCallback> callbacks = new ArrayList<>();

    public final <I, O> ActivityResultLauncher<I> registerForActivityResult(final ActivityResultContract<I, O> contract, final ActivityResultCallback<O> callback) {
        // The first registration gets request code 0, the second 1, and so on.
        final int requestCode = contracts.size();
        contracts.add(contract);
        callbacks.add(callback);
        return new ActivityResultLauncher<I>() {
            @Override
            public void launch(I input, ActivityOptionsCompat options) {
                ActivityResultContract.SynchronousResult<O> ready = contract.getSynchronousResult(ReceiverFilterHolder.this, input);
                if (ready != null) {
                    callback.onActivityResult(ready.getValue());
                } else if (contract instanceof ActivityResultContracts.RequestPermission) {
                    // Requests the single permission given as input; the answer comes back as
                    // arrays in onRequestPermissionsResult.
                    requestPermissions(new String[]{(String) input}, requestCode);
                } else {
                    startActivityForResult(contract.createIntent(ReceiverFilterHolder.this, input), requestCode, options == null ? null : options.toBundle());
                }
            }

            @Override
            public void unregister() {
                // Nulls the callback but keeps its slot, so later request codes do not shift;
                // deliver skips the empty slot.
                callbacks.set(requestCode, null);
            }

            @Override
            public ActivityResultContract<I, ?> getContract() {
                return contract;
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        deliver(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Repackages the arrays as the intent extras that the permission contracts' parseResult
        // reads, with RESULT_OK. For example, grantResults {PERMISSION_GRANTED} parses to true for
        // RequestPermission.
        deliver(requestCode, RESULT_OK, new Intent().putExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS, permissions)
                .putExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS, grantResults));
    }

    private void deliver(int requestCode, int resultCode, Intent data) {
        // The bounds check ignores request codes that this class did not hand out, along with
        // unregistered slots.
        if (requestCode >= 0 && requestCode < callbacks.size() && callbacks.get(requestCode) != null) {
            callbacks.get(requestCode).onActivityResult(contracts.get(requestCode).parseResult(resultCode, data));
        }
    }
}
