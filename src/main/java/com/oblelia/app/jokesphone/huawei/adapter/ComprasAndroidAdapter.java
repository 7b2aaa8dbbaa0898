/*
 * Shows Play Billing SkuDetails as purchase cards and passes a tapped card's SkuDetails to the
 * listener given at construction. The product list is stored by reference, not copied, so edits by
 * its owner appear only after the owner notifies the adapter. ViewHolder.bind picks each card's
 * icon and badge from the product id and writes the trimmed title and the price.
 */
package com.oblelia.app.jokesphone.huawei.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.bumptech.glide.Glide;
import com.oblelia.app.jokesphone.R;

import java.util.List;

public class ComprasAndroidAdapter
        extends RecyclerView.Adapter<ComprasAndroidAdapter.ViewHolder> {

    private final List<SkuDetails> listaProductos;
    private final OnProductoClickListener listener;

    public interface OnProductoClickListener {
        void onProductoClick(SkuDetails producto);
    }

    /**
     * Neither argument is checked. A null list fails at getItemCount, and a null listener fails on
     * the first tap.
     */
    public ComprasAndroidAdapter(
            List<SkuDetails> productos,
            OnProductoClickListener listener) {

        this.listaProductos = productos;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_compra_pack, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder h, int position) {

        h.bind(
                listaProductos.get(position),
                listener
        );
    }

    @Override
    public int getItemCount() {
        return listaProductos.size();
    }

    // ================= VIEW HOLDER =================

    public static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView imgIcono;
        TextView textDescripcion;
        TextView textPrecio;
        TextView textEtiqueta;

        public ViewHolder(View v) {
            super(v);

            imgIcono = v.findViewById(R.id.imgIcono);
            textDescripcion = v.findViewById(R.id.textDescripcion);
            textPrecio = v.findViewById(R.id.textPrecio);
            textEtiqueta = v.findViewById(R.id.popular);
        }

        public void bind(SkuDetails sku, OnProductoClickListener listener) {

            // The title is cut at its first "(" and trimmed. For example, "7 jokes (Some App)"
            // shows "7 jokes", and a title with no "(" is shown whole.
            textDescripcion.setText(
                    sku.getTitle().split("\\(")[0].trim()
            );

            textPrecio.setText(
                    sku.getPrice()
            );

            int resId;

            // An unknown id falls through to the one-coin icon, the same as "bromas1". A null id
            // would make the string switch throw.
            switch (sku.getSku()) {

                case "bromas3":
                    resId = R.drawable.shop_coin3;
                    break;

                case "bromas7":
                    resId = R.drawable.shop_coin7;
                    break;

                case "bromas15":
                    resId = R.drawable.shop_coin15;
                    break;

                case "bromas30":
                    resId = R.drawable.shop_coin30;
                    break;

                case "bromas60":
                    resId = R.drawable.shop_coin60;
                    break;

                case "bromas1":
                default:
                    resId = R.drawable.shop_coin1;
                    break;
            }

            // Glide loads the drawable and cancels any earlier load still running into this reused
            // ImageView.
            Glide.with(imgIcono.getContext())
                    .load(resId)
                    .into(imgIcono);

            // ===== ETIQUETAS =====

            if (sku.getSku().equals("bromas7")) {

                textEtiqueta.setVisibility(View.VISIBLE);
                textEtiqueta.setText(R.string.popular);

            } else if (sku.getSku().equals("bromas60")) {

                textEtiqueta.setVisibility(View.VISIBLE);
                textEtiqueta.setText(R.string.bestPrice);

            } else {

                // Rows are reused, so without this a row would keep the badge of a product bound
                // to it earlier.
                textEtiqueta.setVisibility(View.GONE);
            }

            // The listener is replaced on every bind, so a recycled row reports the product it
            // shows now.
            itemView.setOnClickListener(v -> {
                listener.onProductoClick(sku);
            });
        }
    }
}
