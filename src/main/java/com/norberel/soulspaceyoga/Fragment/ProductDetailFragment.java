/*
 * Shows one product with its photo, name and description, lets the user pick a variant and a
 * quantity, and sends a purchase request for that choice. The product comes in through the
 * fragment arguments. Its variants are fetched from the API on every resume into one list, which
 * the fragment and the variant spinner's adapter both read. The variant spinner sets
 * selectedInventory and the quantity spinner sets selectedQuantity. Either change calls
 * displayDetailOf, which shows the SKU, the stock and the credit total of the current choice. The
 * buy button sends the user, variant, quantity and centre to the server and shows the server's
 * message in a dialog when success is 1.
 */
package com.norberel.soulspaceyoga.Fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norberel.soulspaceyoga.Constants.Constants;
import com.norberel.soulspaceyoga.Helpers.CentreHelper;
import com.norberel.soulspaceyoga.Model.Inventory;
import com.norberel.soulspaceyoga.Model.Product;
import com.norberel.soulspaceyoga.R;
import com.norberel.soulspaceyoga.Service.ApiAdapter;
import com.norberel.soulspaceyoga.Service.SharedPreferencesLibrary;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Objects;

import retrofit2.Call;

public class ProductDetailFragment extends Fragment {
    Product mProduct;
    /**
     * This same list object is handed to SelectionAdapter, so the loader fills it in place and
     * only has to notify the adapter, never replace the list.
     */
    ArrayList<Inventory> inventories = new ArrayList<>();
    /**
     * Stays null until the first load succeeds with at least one variant. Both displayDetailOf and
     * buyProduct do nothing while it is null.
     */
    Inventory selectedInventory;
    /**
     * Starts at 1 and is overwritten whenever the quantity spinner reports a selection.
     */
    int selectedQuantity = 1;

    SelectionAdapter selectionAdapter;
    TextView inventorySKU;
    TextView inventoryCredits;
    TextView inventoryStocks;
    Button buyButton;
    AVLoadingIndicatorView loadingIndicator;

    /**
     * The product goes in as a Serializable under the key "Product", and onCreate reads it back
     * under that same key.
     */
    public static ProductDetailFragment newInstance(Product product) {
        Bundle args = new Bundle();
        args.putSerializable("Product", product);

        ProductDetailFragment fragment = new ProductDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on each resume keeps the stock and credit figures current after the user comes
        // back from another screen.
        loadProductInventory();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onPrepareOptionsMenu is never called for this fragment and the centre
        // item stays visible.
        setHasOptionsMenu(true);

        // Requires arguments built by newInstance. Without them, getArguments() returns null and
        // this line throws.
        mProduct = (Product) getArguments().getSerializable("Product");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_product_detail, container, false);

        setTitle();
        loadingIndicator = view.findViewById(R.id.loadingIndicator);

        // photo full
        ImageView productPhotoView = view.findViewById(R.id.iv_product_image_full);
        // The image is resized to a square as wide as the screen and cropped from its centre, so
        // every photo takes the same space whatever its own shape.
        int deviceScreenWidth = Constants.deviceScreenWidth();
        Picasso.get().load(mProduct.photoURLString).resize(deviceScreenWidth, deviceScreenWidth).centerCrop().into(productPhotoView);

        // header
        TextView productName = view.findViewById(R.id.tv_product_name);
        productName.setText(mProduct.name);
        TextView productDescription = view.findViewById(R.id.tv_product_description);
        productDescription.setText(mProduct.description);

        // display information
        inventorySKU = view.findViewById(R.id.tv_sku);
        inventoryCredits = view.findViewById(R.id.tv_credits);
        inventoryStocks = view.findViewById(R.id.tv_stocks);

        // set spinner
        Spinner spinner = view.findViewById(R.id.sp_quantity);
        // The quantity choices come from a string resource array, and the listener reads that same
        // array again to turn a position back into a number.
        ArrayAdapter<CharSequence> quantityAdapter = ArrayAdapter.createFromResource(getContext(), R.array.quantity_array, android.R.layout.simple_spinner_item);
        quantityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(quantityAdapter);

        spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                String[] quantityArray = getResources().getStringArray(R.array.quantity_array);

                try {
                    // An entry that is not numeric keeps the previous quantity. A successful parse
                    // redisplays the current variant, so the credit total follows the new
                    // quantity.
                    selectedQuantity = Integer.parseInt(quantityArray[position]);

                    displayDetailOf(selectedInventory);
                } catch(NumberFormatException e) {
                    System.out.println ("Could not parse " + e);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // selection
        Spinner selectionSpinner = view.findViewById(R.id.sp_selection);
        // Built over the shared inventories list, so the spinner shows whatever the loader has put
        // into it after a notify.
        selectionAdapter = new SelectionAdapter(getContext(), inventories);
        selectionSpinner.setAdapter(selectionAdapter);
        selectionSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Works because the spinner's positions and the list's indices are the same: the
                // adapter reads selections.get(position) from this very list.
                selectedInventory = inventories.get(position);

                displayDetailOf(selectedInventory);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // buy button
        buyButton = view.findViewById(R.id.btn_purchase);
        // The purchase uses whatever variant and quantity the spinners last set.
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buyProduct();
            }
        });



        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The centre item is hidden only if the activity's menu has one, so this also works with
        // menus that lack it.
        if (menu.findItem(R.id.action_centre) != null) {
            menu.findItem(R.id.action_centre).setVisible(false);
        }
    }

    private void setTitle() {
        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();

            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setTitle(mProduct.name);
            }
        }
    }

    /**
     * Fetches the variants for mProduct.id, rebuilds the shared list in place and picks the
     * variant to show.
     */
    private void loadProductInventory() {
        loadingIndicator.smoothToShow();

        Call<JsonObject> call = ApiAdapter.getInstance().getService().getProductInventories(mProduct.id);

        call.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                // A missing body is handed to onFailure, so the toast and the indicator cleanup
                // live in one place.
                if (response.body() == null) {
                    onFailure(call, new retrofit2.HttpException(response));
                    return;
                }
                Log.d("GetProductInventories", response.body().toString());

                // The variant chosen before a reload on resume, which its spinner still shows.
                int chosen = inventories.indexOf(selectedInventory);
                // remove all to avoid duplicates
                inventories.clear();

                // get response
                Integer success = response.body().get("success").getAsInt();
                if (success == 1) {
                    for (JsonElement object: response.body().get("Inventories").getAsJsonArray()) {
                        JsonObject inventoryObject = object.getAsJsonObject();

                        try {
                            Inventory inventory = new Inventory();
                            // The IDs are kept as strings. Size and Color are also checked for
                            // JSON null, because getAsString on a JSON null throws. Both become
                            // empty strings when they are absent or null.
                            inventory.inventoryId = inventoryObject.has("InventoryID") ? inventoryObject.get("InventoryID").getAsString() : "";
                            inventory.productId = inventoryObject.has("ProductID") ? inventoryObject.get("ProductID").getAsString() : "";
                            inventory.sku = inventoryObject.has("SKU") ? inventoryObject.get("SKU").getAsString() : "";
                            inventory.size = (inventoryObject.has("Size") && !inventoryObject.get("Size").isJsonNull()) ? inventoryObject.get("Size").getAsString(): "";
                            inventory.color = (inventoryObject.has("Color") && !inventoryObject.get("Color").isJsonNull()) ? inventoryObject.get("Color").getAsString(): "";
                            // A missing Stock, Credit, AllowPreorder or Unlimited becomes 0. An
                            // entry whose field cannot be read is dropped alone by the catch
                            // below.
                            inventory.stock = inventoryObject.has("Stock") ? inventoryObject.get("Stock").getAsInt(): 0;
                            inventory.credit = inventoryObject.has("Credit") ? inventoryObject.get("Credit").getAsInt(): 0;
                            inventory.allowPreorder = inventoryObject.has("AllowPreorder") ? inventoryObject.get("AllowPreorder").getAsInt(): 0;
                            inventory.unlimited = inventoryObject.has("Unlimited") ? inventoryObject.get("Unlimited").getAsInt(): 0;

                            // add inventory
                            inventories.add(inventory);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The spinner is only notified and a variant only chosen when at least one
                    // entry parsed.
                    if (!inventories.isEmpty()) {
                        selectionAdapter.notifyDataSetChanged();

                        // The spinners keep their choice over a reload, so the selection follows them:
                        // the same variant (the first on the first load or if it is gone) and the
                        // quantity that its spinner keeps in selectedQuantity.
                        selectedInventory = inventories.get(chosen >= 0 && chosen < inventories.size() ? chosen : 0);
                        displayDetailOf(selectedInventory);
                    }
                }

                loadingIndicator.smoothToHide();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                t.printStackTrace();
                if (!isAdded()) return;
                Toast.makeText(getContext(), R.string.failure, Toast.LENGTH_SHORT).show();

                loadingIndicator.smoothToHide();
            }
        });
    }

    /**
     * Sends a single purchase request for the selected variant at the selected quantity, and shows
     * the server's message on success.
     */
    private void buyProduct() {
        // nothing to buy until an inventory has been loaded and selected
        if (selectedInventory == null) {
            return;
        }

        loadingIndicator.smoothToShow();

        // The user ID comes from shared preferences under "sp_userid", and the centre is the one
        // the centre helper currently holds.
        String userID = SharedPreferencesLibrary.getStringPreferences(getContext(), "sp_userid");
        int centreID = CentreHelper.getSelectedID(getContext());
        Call<JsonObject> call = ApiAdapter.getInstance().getService().buyProduct(userID, selectedInventory.inventoryId, selectedQuantity, centreID);

        call.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                // A reply that arrives after the user has left has no activity for its dialog.
                if (!isAdded()) return;
                if (response.body() == null) {
                    onFailure(call, new retrofit2.HttpException(response));
                    return;
                }
                Log.d("BuyProduct", response.body().toString());

                // get response
                Integer success = response.body().get("success").getAsInt();
                // When success is not 1, no dialog appears. The indicator is still hidden below,
                // and nothing tells the user why.
                if (success == 1) {
                    String message = response.body().get("message").getAsString();

                    // show alert
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
                    builder.setMessage(message)
                            .setTitle("購買商品")
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    // get the AlertDialog from create()
                    AlertDialog dialog = builder.create();
                    dialog.show();

                }

                // Reached after a success dialog and after a reply with success other than 1, but
                // not after a missing body, which returns early once onFailure has run.
                loadingIndicator.smoothToHide();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                t.printStackTrace();
                if (!isAdded()) return;
                Toast.makeText(getContext(), R.string.failure, Toast.LENGTH_SHORT).show();

                loadingIndicator.smoothToHide();
            }
        });
    }

    /**
     * The credit line shows the unit credit times the chosen quantity, for example 50 credits at
     * quantity 3 shows 150. The button label is one of two texts: the first when stock is above
     * zero, the second when stock is zero or negative. A null inventory leaves the views as they
     * were.
     */
    private void displayDetailOf(Inventory inventory) {
        if (inventory != null) {
            inventorySKU.setText(String.format("SKU: %s", inventory.sku));
            inventoryCredits.setText(String.format("需要積分: %s", inventory.credit * selectedQuantity));
            inventoryStocks.setText(String.format("庫存: %s", inventory.stock));
            buyButton.setText(inventory.stock > 0 ? "購買" : "預購");
        }
    }

    /**
     * A spinner adapter that labels each variant with its color and size. Item IDs and items are
     * plain positions, and the fragment indexes the list directly.
     */
    public static class SelectionAdapter extends BaseAdapter {
        ArrayList<Inventory> selections;
        Context context;
        LayoutInflater inflater;

        public SelectionAdapter(Context context, ArrayList<Inventory> inventories) {
            this.context = context;
            this.selections = inventories;

            inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            return selections.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is not reused. The same view
            // serves the closed spinner and its drop-down.
            convertView = inflater.inflate(R.layout.text_spinner_item, null);
            TextView textView = convertView.findViewById(R.id.tv_text);

            Inventory inventory = selections.get(position);
            // Both color and size set gives "color - size", for example "Red" and "M" show "Red -
            // M". A color with no size shows the color alone. A null color falls back to the size,
            // and to a fixed placeholder when the size is null as well.
            String text = inventory.color;

            if (text != null && inventory.size != null) {
                text = String.format("%s - %s", text, inventory.size);
            } else if (text == null) {
                if (inventory.size != null) {
                    text = inventory.size;
                } else {
                    text = "無選擇";
                }
            }

            textView.setText(text);

            return convertView;
        }
    }
}
