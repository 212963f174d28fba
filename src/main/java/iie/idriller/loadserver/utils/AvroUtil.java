/*
 * Builds Avro schemas for tables and decodes binary Avro batches into rows. Schemas are assembled
 * as JSON text under one namespace, and each column becomes a field whose type is a union of its
 * type and null. The array variants wrap the record, so one message body can carry many rows.
 * deserialize takes such an array schema, typically from getArraySchema, and returns each record
 * as a list of values in field order.
 */
package iie.idriller.loadserver.utils;

import com.google.common.collect.Lists;

import iie.idriller.loadserver.server.prototype.Field;
import iie.idriller.loadserver.server.prototype.FieldTypeEnum;

import java.util.Collections;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericArray;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.DecoderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvroUtil {
	
  private static Logger logger = LoggerFactory.getLogger(AvroUtil.class);
  
  public static Schema getRecordSchema(List<Field> fields,String tblName){
	  // Returns null instead of a schema when the field list or table name is missing or the name
	  // is empty.
	  if(null==fields||null==tblName||tblName.length()<1){
		  return null;
	  }
	  StringBuilder sb = new StringBuilder();
	  sb.append("{\"namespace\": \"iie.idriller.loadserver.file.avro\","+
				"\"type\": \"record\",");
	  sb.append("\"name\":");
	  // Table and column names go into the JSON unescaped, so they must already be valid Avro
	  // names or the parser below throws.
	  sb.append("\""+tblName+"\",");
	  sb.append("\"fields\": [");
	  String colname ;
	  String coltype ;
	  Field field;
	  for (int i=0;i<fields.size();i++){
		  field = fields.get(i);
		  colname = field.getFieldName();
		  // The column's own type comes first in the union, so a column mapped to "long" yields
		  // ["long", "null"] and every column accepts null.
		  coltype = FieldTypeEnum.TableType2AvroType(field.getType());
		  // Only entries after the first get a leading comma, which keeps the fields array valid
		  // JSON.
		  if(i==0)
		     sb.append("{\"name\": \"" +colname +"\", "+
					"\"type\": [\""+coltype+"\", \"null\"]"+"}");
		  else
			 sb.append(",{\"name\": \"" +colname +"\", "+
				"\"type\": [\""+coltype+"\", \"null\"]"+" }"); 
	  }
	  sb.append("]}");
	  Schema.Parser parser = new Schema.Parser();
	  return  parser.parse(sb.toString());
  }
  
  /**
   * Every column is typed here as nullable string and its name gets a "_" prefix, so column id
   * becomes field "_id". The text is returned without being parsed.
   */
  public static String getRecordSchemaJson(List<String> fields,String tblName){
	  if(null==fields||null==tblName||tblName.length()<1){
		  return null;
	  }
	  StringBuilder sb = new StringBuilder();
	  sb.append("{\"namespace\": \"iie.idriller.loadserver.file.avro\","+
				"\"type\": \"record\",");
	  sb.append("\"name\":");
	  sb.append("\""+tblName+"\",");
	  sb.append("\"fields\": [");
	  String colname ;
	  for (int i=0;i<fields.size();i++){
		  colname = fields.get(i);
		  if(i==0)
		     sb.append("{\"name\": \"" +"_" +colname +"\", "+
					"\"type\": [\"string\", \"null\"] }");
		  else
			 sb.append(",{\"name\": \"" +"_" +colname +"\", "+
				"\"type\": [\"string\", \"null\"] }"); 
	  }
	  sb.append("]}");
	  
	  return    sb.toString();
  }
  
  public static String getArraySchemaJson(List<String> fields,String tblName){
	  if(null==fields||null==tblName||tblName.length()<1){
		  return null;
	  }
	  StringBuilder sb = new StringBuilder();
	  sb.append("{\"namespace\": \"iie.idriller.loadserver.file.avro\","+
				"\"type\": \"record\",");
	  sb.append("\"name\":");
	  sb.append("\""+tblName+"\",");
	  sb.append("\"fields\": [");
	  String colname ;
	  for (int i=0;i<fields.size();i++){
		  colname = fields.get(i);
		  if(i==0)
		     sb.append("{\"name\": \"" +"_" +colname +"\", "+
					"\"type\": [\"string\", \"null\"] }");
		  else
			 sb.append(",{\"name\": \"" +"_" +colname +"\", "+
				"\"type\": [\"string\", \"null\"] }"); 
	  }
	  sb.append("]}");
	  Schema.Parser parser = new Schema.Parser();
	  Schema recordSchema = parser.parse(sb.toString());
	  // Builds the same record as getRecordSchemaJson, parses it, then wraps it in an Avro array
	  // schema returned as JSON text.
	  return  Schema.createArray(recordSchema).toString();
  }
  
  public static Schema getArraySchema(List<Field> fields,String tblName){
	  Schema recordSchema = getRecordSchema(fields,tblName);
	  return  Schema.createArray(recordSchema);
  }
  
  public static List<List<Object>> deserialize(byte[] body, Schema arraySchema) {
		
    GenericDatumReader<GenericArray<GenericRecord>> reader = new GenericDatumReader<GenericArray<GenericRecord>>(arraySchema);
    
    BinaryDecoder defaultDecoder = DecoderFactory.get().binaryDecoder(body, null);
    		
    // 1000 is only an initial capacity; the array grows to hold however many records the body
    // contains.
    GenericData.Array<GenericRecord> array = new GenericData.Array<GenericRecord>(1000, arraySchema);
    
    // Callers get this empty, unmodifiable list when decoding fails.
    List<List<Object>> ll = Collections.emptyList();
    
	try {
		// The whole body must be one encoded array matching arraySchema; any exception is logged
		// and ends the call.
		reader.read(array, defaultDecoder);
	} catch (Exception e) {
		logger.error("deserialize error>>>>>>"+e);
		return ll;
	}
    ll = Lists.newLinkedList();
    // Values are read by position, so each row keeps the schema's field order; two records of
    // three fields give [[a, b, c], [d, e, f]].
    int fieldSize = arraySchema.getElementType().getFields().size();
    List<Object> ol;
    for(GenericRecord r : array) {
      ol = Lists.newArrayListWithCapacity(fieldSize);
      for(int i=0; i<fieldSize; i++) {
    	Object obj = r.get(i);
        ol.add(obj);
      }     
      ll.add(ol);
    }
    
    return ll;
  }

}
