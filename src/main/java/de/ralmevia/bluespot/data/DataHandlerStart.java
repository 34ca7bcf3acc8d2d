/*
 * A reduced handler that offers only info pages, fetched by the inherited list helper with no path
 * ids, unlike the city-scoped getInfoPages in DataHandlerOnlineFull.
 */
package de.ralmevia.bluespot.data;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import de.ralmevia.bluespot.context.BluespotContext;
import de.ralmevia.bluespot.entities.InfoPage;

import java.lang.reflect.Type;
import java.util.List;

public class DataHandlerStart extends DataHandlerOnlineBase {

    public DataHandlerStart(Context context, BluespotContext bluespotContext) {
        super(context, bluespotContext);
    }

    public List<InfoPage> getInfoPages() {
        Type listType = new TypeToken<List<InfoPage>>() {
        }.getType();
        return getEntityResponseList(InfoPage.class, listType);
    }

}
