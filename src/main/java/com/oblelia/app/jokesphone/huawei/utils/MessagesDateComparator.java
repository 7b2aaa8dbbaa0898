/*
 * Sorts messages by parsing each fecha into a Date on every comparison and comparing the two in
 * reverse order.
 */
package com.oblelia.app.jokesphone.huawei.utils;

import com.oblelia.app.jokesphone.huawei.data.Mensajes;

import io.michaelrocks.paranoid.Deobfuscator$jokesphone$JokesphoneandroidRelease;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

/**
 * Orders messages newest first by fecha. fecha is read back with the same pattern that
 * GetMisMensajesDao formats it with. Two messages whose dates cannot be read compare as equal, so
 * sorting never throws.
 */
public class MessagesDateComparator implements Comparator<Mensajes> {

    @Override
    public int compare(Mensajes m1, Mensajes m2) {
        try {
            // A new formatter is built on each call, so no formatter instance is shared between
            // comparisons or threads.
            SimpleDateFormat sdf = new SimpleDateFormat(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117050380578034L));
            Date date1 = sdf.parse(m1.fecha);
            Date date2 = sdf.parse(m2.fecha);
            // Reversed, so the later date comes first.
            return date2.compareTo(date1);
        } catch (Exception e) {
            // Any failure on either side, such as a null or unparsable fecha, makes the pair
            // compare as equal.
            return 0;
        }
    }
}
