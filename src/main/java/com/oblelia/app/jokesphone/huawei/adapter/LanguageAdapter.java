/*
 * Shows a searchable list of languages, marks the one matching the current language code, and
 * passes a tapped language to the listener. allIdiomas holds every language and idiomas holds the
 * rows on screen. filtrar rebuilds idiomas from allIdiomas, and actualizarLista replaces both
 * lists. Each row splits a leading flag symbol off the language's display name.
 */
package com.oblelia.app.jokesphone.huawei.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.data.LanguageCountry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LanguageAdapter
        extends RecyclerView.Adapter<LanguageAdapter.ViewHolder> {

    private final List<LanguageCountry> idiomas; // lista filtrada
    private final List<LanguageCountry> allIdiomas; // lista original

    private final String idiomaSeleccionado;
    private final OnIdiomaSelectedListener listener;

    public interface OnIdiomaSelectedListener {
        void onIdiomaSelected(LanguageCountry idioma);
    }

    public LanguageAdapter(
            List<LanguageCountry> idiomasList,
            String idiomaSeleccionado,
            OnIdiomaSelectedListener listener
    ) {
        // Both lists are copies. Later changes to the caller's list do not reach the adapter until
        // actualizarLista is called.
        this.allIdiomas = new ArrayList<>(idiomasList);
        this.idiomas = new ArrayList<>(idiomasList);
        this.idiomaSeleccionado = idiomaSeleccionado;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent,
            int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_language, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(
            @NonNull ViewHolder h,
            int position) {

        h.bind(
                idiomas.get(position),
                idiomaSeleccionado,
                listener
        );
    }

    @Override
    public int getItemCount() {
        return idiomas.size();
    }

    // ================= FILTRO =================

    public void filtrar(String texto) {

        // The shown list is emptied first and then refilled from the full list. Filtering twice in
        // a row therefore does not narrow an already filtered set.
        idiomas.clear();

        if (texto == null || texto.trim().isEmpty()) {

            idiomas.addAll(allIdiomas);

        } else {

            // The search text is lower-cased but not trimmed, so "  es" must appear with its
            // leading spaces. Only all-blank text restores the full list. Matching is a substring
            // test on tname, flag included.
            String busqueda =
                    texto.toLowerCase(Locale.ROOT);

            for (LanguageCountry idioma : allIdiomas) {

                if (idioma.tname.toLowerCase(Locale.ROOT)
                        .contains(busqueda)) {

                    idiomas.add(idioma);
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * The new entries go into both lists, so any active filter is dropped and every entry shows.
     */
    public void actualizarLista(List<LanguageCountry> nuevaLista) {

        allIdiomas.clear();
        allIdiomas.addAll(nuevaLista);

        idiomas.clear();
        idiomas.addAll(nuevaLista);

        notifyDataSetChanged();
    }

    // ================= VIEW HOLDER =================

    public static class ViewHolder
            extends RecyclerView.ViewHolder {

        TextView textFlag;
        TextView textIdioma;
        ImageView check;

        public ViewHolder(@NonNull View v) {

            super(v);

            textFlag = v.findViewById(R.id.textFlag);
            textIdioma = v.findViewById(R.id.textIdioma);
            check = v.findViewById(R.id.languageSelectedCheck);
        }

        public void bind(
                LanguageCountry idioma,
                String idiomaActual,
                OnIdiomaSelectedListener listener) {

            // ================= EXTRAER BANDERA =================

            Pattern pattern = Pattern.compile(

                    "^([\\p{So}\\p{InEnclosedAlphanumerics}]{1,2})\\s*(.*)$"
            );

            // The pattern takes one or two leading symbols as the flag and the rest, after
            // optional spaces, as the name. For example, "🇪🇸 Español" gives the flag "🇪🇸" and the
            // name "Español". The pattern is compiled again on every bind.
            Matcher matcher =
                    pattern.matcher(idioma.tname);

            if (matcher.find()) {

                textFlag.setText(
                        matcher.group(1)
                );

                textIdioma.setText(
                        matcher.group(2)
                );

            } else {

                textFlag.setText("🌐");

                textIdioma.setText(
                        idioma.tname
                );
            }

            // ================= SELECCION =================

            String actual =
                    idiomaActual
                            .toLowerCase(Locale.ROOT)
                            .replace("-", "_");

            // Both codes are lower-cased, and '-' becomes '_', so "pt-BR" and "pt_br" compare
            // equal. idiomaActual and idioma.code must not be null.
            String codigo =
                    idioma.code
                            .toLowerCase(Locale.ROOT)
                            .replace("-", "_");

            // Prefix match in either direction, up to a "_". Current "pt_br" selects code "pt"
            // and code "pt_br", but not "pt_pt"; current "fil" does not select code "fi".
            boolean seleccionado =

                    actual.equals(codigo)
                            || actual.startsWith(codigo + "_")
                            || codigo.startsWith(actual + "_");

            // Bold text and the check mark are set in both branches, because reused rows keep
            // whatever state they were given last.
            if (seleccionado) {

                check.setVisibility(View.VISIBLE);

                textIdioma.setTypeface(
                        null,
                        Typeface.BOLD
                );

            } else {

                check.setVisibility(View.GONE);

                textIdioma.setTypeface(
                        null,
                        Typeface.NORMAL
                );
            }

            // ================= CLICK =================

            itemView.setOnClickListener(v ->

                    listener.onIdiomaSelected(idioma)
            );
        }
    }
}
