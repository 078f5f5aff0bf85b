/*
 * Lets Gson read a JSON string into a java.sql.Timestamp through Timestamp.valueOf.
 */
package com.ixlario.Duikersgids.Classes;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.sql.Timestamp;

public class TimestampDeserializer implements JsonDeserializer<Timestamp> {

		@Override
		public Timestamp deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {
			// valueOf accepts only the "yyyy-[m]m-[d]d hh:mm:ss[.f...]" form. Any other text
			// throws IllegalArgumentException, which passes out of this method unwrapped.
			Timestamp time = Timestamp.valueOf(json.getAsString());
			return time;
		}

}
