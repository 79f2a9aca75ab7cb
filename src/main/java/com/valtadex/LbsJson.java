/*
 * Keeps one database record as a JSON object that also knows its table name and id, so records can
 * be read, copied and moved as XML. The overridden get, opt and has shape every other reader. A
 * missing key, an empty string or "null" reads as null, and a dotted key reads through nested
 * objects. Typed getters build on get for dates in dd/MM/yyyy form, lenient booleans, longs and
 * ids held in nested objects. The string-and-table constructor turns each nested array into
 * LbsJson children and then calls loadId. getAsXml writes records with a type for each field, and
 * parseFromXml rebuilds them from that form.
 */
package com.valtadex;

import com.valtadex.cfdi.LbsXml;
import com.valtadex.db.LbsKey;
import com.valtadex.exceptions.myXmlParsingException;
import com.valtadex.metadata.MetaField;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.bouncycastle.util.encoders.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Extension a la clase JSONObject
 */
public class LbsJson extends JSONObject {

    /**
     * Every constructor replaces both shared parsers with new ones set to Mexico City time, so
     * until the first LbsJson is built they run in the JVM default zone.
     */
    static public SimpleDateFormat dateTimeParser = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    static public SimpleDateFormat dateParser = new SimpleDateFormat("dd/MM/yyyy");
    
    /**
     * Table name, used for the "id_<table>" key, for the XML element name in getAsXml and for
     * getKey; null on records built without one.
     */
    public String table;
    
    /**
     * Cached id that getId and getKey read before the map. Writing an id key with add or put does
     * not change it; loadId must be called to bring it back in line.
     */
    public Long id;
    
    public String tmp;
    
    /**
     * Construye un Json consistente con estandar
     *  pone: id_nombre de la tabla = id   
     *  nombre de la tabla: table
     * @param jsonStr
     * @param table
     */
    public LbsJson(String jsonStr,String table) {
        super(jsonStr);
        dateTimeParser = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        dateTimeParser.setTimeZone(TimeZone.getTimeZone("America/Mexico_City"));
        dateParser = new SimpleDateFormat("dd/MM/yyyy");
        dateParser.setTimeZone(TimeZone.getTimeZone("America/Mexico_City"));
        this.table = table;
        // Each array value is rebuilt with its objects as LbsJson children, so getList and
        // arrayToList can cast them. put replaces the value under a key already present, so the
        // key set being walked does not change.
        Iterator<?> keys = this.keys();
        while (keys.hasNext()) {
        	String key = (String) keys.next();
        	if (get(key) instanceof JSONArray) {
        		JSONArray array = (JSONArray)get(key);
        		JSONArray lbsArray = new JSONArray();
        		for(int x = 0; x<array.length(); x++) {
					// getJSONObject throws if an array element is not an object, so ["a"] fails
					// the whole construction. Children get no table and no id.
					LbsJson child = new LbsJson(array.getJSONObject(x)); 
        			child.remove("touched");
        			lbsArray.put(child);
        		}
        		put(key, lbsArray);
        	}
        }
		// Runs last, after table is set, because loadId looks for "id_<table>" and does nothing
		// when table is null.
		loadId();
    }
    
    public void loadId() {

    	if (table!=null) {
    	// The table-specific key "id_<table>" wins over a plain "id". Neither is read when table
    	// is null. A key that is there but empty or "null", as in a new record, gives no id.
    	if (has("id_"+table)) {
			id = get("id_"+table)==null ? null : getLong("id_"+table);
		}
		else if (has("id")) {
			id = get("id")==null ? null : getLong("id");
		}
    	}
    	
    	
    }
    
    /**
     * Always clears the cached id, but removes the "id_<table>" and "id" keys only when table is
     * set; on a record without a table both keys stay in the map.
     */
    public void removeId() {
    	id = null;
    	if (table!=null) {
        	if (has("id_"+table)) {
    			 remove("id_"+table);
    		}
    		if (has("id")) {
    			remove("id");
    		}
        	}
    	
    	
    }
    
    /**
     * The id goes under "id_<table>" only, and the plain "id" key is left as it is. Passing null
     * removes "id_<table>", since JSONObject.put drops a key on a null value. Without a table only
     * the field changes.
     */
    public void setId(Long id) {
    	this.id = id;
    	if (table!=null) {
    		add("id_"+table,id);
    	}
    	
    	
    	
    }
    
    /**
     * Starts empty, so the id lives only in the field: getId returns it, but the map holds no id
     * key until setId is called.
     */
    public LbsJson(String table, Long id) {
    	dateTimeParser = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        dateTimeParser.setTimeZone(TimeZone.getTimeZone("America/Mexico_City"));
        dateParser = new SimpleDateFormat("dd/MM/yyyy");
        dateParser.setTimeZone(TimeZone.getTimeZone("America/Mexico_City"));
		this.table = table;
		this.id = id;
	
	}

	public LbsJson() {
		super();
		dateTimeParser = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        dateTimeParser.setTimeZone(TimeZone.getTimeZone("America/Mexico_City"));
        dateParser = new SimpleDateFormat("dd/MM/yyyy");
        dateParser.setTimeZone(TimeZone.getTimeZone("America/Mexico_City"));
	}
	
	/**
	 * Copies by reparsing the JSON text, so nested objects come back as plain JSONObject, not
	 * LbsJson, and getLbsJson on them throws. Arrays are not converted and loadId is not called,
	 * so id stays null.
	 */
	public LbsJson(String table, JSONObject json) {
		super(json.toString());
		dateTimeParser = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        dateTimeParser.setTimeZone(TimeZone.getTimeZone("America/Mexico_City"));
        dateParser = new SimpleDateFormat("dd/MM/yyyy");
        dateParser.setTimeZone(TimeZone.getTimeZone("America/Mexico_City"));
		this.table = table;
	}


	/**
	 * Copies key by key with no table, no id and no array conversion. JSONObject.NULL values are
	 * kept as they are, since opt returns them rather than null.
	 */
	public LbsJson(JSONObject jsonObject) {
		dateTimeParser = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        dateTimeParser.setTimeZone(TimeZone.getTimeZone("America/Mexico_City"));
        dateParser = new SimpleDateFormat("dd/MM/yyyy");
        dateParser.setTimeZone(TimeZone.getTimeZone("America/Mexico_City"));
        Iterator<?> keys = jsonObject.keys();

		while( keys.hasNext() ) {
		    String key = (String)keys.next();
		    add(key,jsonObject.opt(key));
		}
	}

	/**
	 * Parses the text with no table, and nested arrays keep their plain JSONObject elements, so
	 * getList on them fails at the cast in arrayToList.
	 */
	public LbsJson(String jsonStr) {
		super(jsonStr);
		dateTimeParser = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        dateTimeParser.setTimeZone(TimeZone.getTimeZone("America/Mexico_City"));
        dateParser = new SimpleDateFormat("dd/MM/yyyy");
        dateParser.setTimeZone(TimeZone.getTimeZone("America/Mexico_City"));
	}
	/**
	 * Returns this so calls can be chained, as BuildError and BuildOk do. A null value removes the
	 * key instead of storing it.
	 */
	public LbsJson add(String k,Object v) {
		this.put(k, v);
		return this; 
	}
	/**
	 * Reads only the cached field and the plain "id" key; "id_<table>" is reached only through
	 * loadId. For example, {"id":"15"} with no field set gives 15, while {"id":""} gives null
	 * because get treats the empty string as null.
	 */
	public Long getId() {
		if (id!=null) {
			return id;			
		}
		if (has("id")) {
			return get("id")==null ? null : getLong("id");
		}
		
		return null;
	}
	/**
	 * Copies every key of d over this, replacing existing values. When d is an LbsJson, its get
	 * turns "", "null" and NULL into null, and adding null removes the key, so such entries delete
	 * the matching key here.
	 */
	public void extend(JSONObject d) {
		 Iterator<?> keys = d.keys();

			while( keys.hasNext() ) {
			    String key = (String)keys.next();
			    this.add(key,d.get(key));
			}
	}
	/**
	 * Adds only keys this lacks. has is true for any key present, even one holding "" or NULL, so
	 * those are not filled in. Values that d reads as null are not stored either.
	 */
	public void extendFaltantes(LbsJson d) {
		 Iterator<?> keys = d.keys();

			while( keys.hasNext() ) {
			    String key = (String)keys.next();
			    if (!this.has(key)) {
			    	this.add(key,d.get(key));
			    }
			}
	}
	
	 /**
	  * Unlike JSONObject.get, a missing key returns null instead of throwing. Any value whose text
	  * is empty or "null" also reads as null, which covers JSONObject.NULL and the string "null",
	  * so getters built on get never see them.
	  */
	 public Object get(String key) throws JSONException {
	        if (key == null) {
	            throw new JSONException("Null key.");
	        }
	        Object object = opt(key);
	        if (object == null) {
	            return null;
	        }
	         
	        if (object.toString().isEmpty()) {
	        	return null;
	        }
	        if (object.toString().equals("null")) {
	        	return null;
	        }

	        
	        return object;
	    }
	 /**
	  * A dotted key that is not a key of its own reads through the nested objects, so
	  * "percepcion.tipoSAT.claveSAT" is claveSAT of tipoSAT of percepcion, as the nómina classes
	  * read them.
	  */
	 @Override
	 public Object opt(String key) {
	        int dot = key == null ? -1 : key.indexOf('.');
	        // Only the first dot splits the key, and the rest goes to the parent's opt. So "a.b.c"
	        // goes on resolving only while the parent is an LbsJson; a plain JSONObject parent
	        // looks up "b.c" literally. A key stored with a dot in it is found directly and never
	        // split.
	        if (dot < 0 || super.has(key)) {
	            return super.opt(key);
	        }
	        Object parent = super.opt(key.substring(0, dot));
	        return parent instanceof JSONObject ? ((JSONObject) parent).opt(key.substring(dot + 1)) : null;
	    }

	 @Override
	 public boolean has(String key) {
	        // Built on opt, so it follows dotted paths and is true for keys holding "" or NULL;
	        // has can be true where get returns null.
	        return opt(key) != null;
	    }

	 public LbsJson getLbsJson(String key) throws JSONException {
	        // Only LbsJson values are returned. A nested plain JSONObject, as the string
	        // constructors leave, throws JSONException, while a missing or empty value gives null.
	        Object object = get(key);
	        if (object == null || object.toString().equals("null") || object.toString().isEmpty()) {
	       	 return null;
	        }
	        if (object instanceof LbsJson) {
	            return (LbsJson)object;
	        }
	        throw new JSONException("JSONObject["+quote(key)+"] is not a LbsJson.");
	    }
	 
	 public Date getDate(String key) {
			if (has(key)) {
				if (get(key)==null) {
					 return null;					
				}
				if (get(key).toString().equals("null")) { 
					 return null;					
				}
				// A Date stored by parseFromXml or by add comes back as it is, without parsing.
				if (get(key) instanceof Date) {
					return (Date)get(key);
				}
				// The date-time pattern goes first because the date-only pattern would also accept
				// "05/03/2024 14:30" and drop the time. Plain "05/03/2024" falls through to the
				// second parser, and text matching neither gives null. The parsers are this call's own,
				// in Mexico City time, as the shared ones are not safe between threads.
				SimpleDateFormat dateTimeParser = new SimpleDateFormat("dd/MM/yyyy HH:mm");
				dateTimeParser.setTimeZone(TimeZone.getTimeZone("America/Mexico_City"));
				SimpleDateFormat dateParser = new SimpleDateFormat("dd/MM/yyyy");
				dateParser.setTimeZone(TimeZone.getTimeZone("America/Mexico_City"));
				try {
					return dateTimeParser.parse(getString(key));
				} 
				catch (ParseException e) {
					try
					{
						return dateParser.parse(getString(key));
					} 
					catch (ParseException e1) {
						return null;
					}
				}
			}
			return null;
		} 
	    public boolean getBoolean(String key) {
	        // A missing or empty value gives false instead of throwing.
	        Object object = get(key);
	        if (object == null) { 
				 return false;					
	        }
	        // Strings are matched ignoring case, and only Integer and Long are checked as numbers.
	        // For example, "NO" and 0L give false and "Si" and Integer 1 give true, while "yes", 2
	        // or 1.0 fall through to the exception.
	        if (object.equals(Boolean.FALSE) ||
	                (object instanceof String &&
	                ((String)object).equalsIgnoreCase("false"))||
	                (object instanceof String &&
	                 ((String)object).equalsIgnoreCase("no"))||
	                (object instanceof String &&
	                    ((String)object).equalsIgnoreCase("0"))||
	                (object instanceof Integer &&
	                    ((Integer)object)==0)||
	                (object instanceof Long &&
		                    ((Long)object)==0)) { 
	            return false;
	        } else if (object.equals(Boolean.TRUE) ||
	                (object instanceof String &&
	                ((String)object).equalsIgnoreCase("true"))||
	                (object instanceof String &&
	                 ((String)object).equalsIgnoreCase("si"))||
	                (object instanceof String &&
	                    ((String)object).equalsIgnoreCase("1"))||
	                (object instanceof Integer &&
	                    ((Integer)object)==1)||
	                (object instanceof Long &&
	                    ((Long)object)==1)) {	            
	            return true;
	        }
	        throw new JSONException("JSONObject["+quote(key)+"] is not a Boolean.");
	    }
	    
	    public Long getLongObject(String key) throws JSONException {
	        Object object = get(key);
	        if (object == null) { 
				 return null;					
	        }
	        try {
	        	// Any Number is truncated to a long, so 3.9 gives 3. A string must parse as a
	        	// whole long; any other type, or text such as "12a", is rethrown as JSONException
	        	// with the cause attached.
	        	if(object instanceof Number)
	        		return ((Number)object).longValue();
	        	else
	        		return new Long((String)object).longValue();
	        } catch (Exception e) {
	            throw new JSONException("JSONObject["+quote(key)+"] is not a long.", e);
	        }
	    }
    public String getString(String key) throws JSONException {
        // Returns only String values: a number such as 42 gives null rather than "42", and empty
        // or "null" text gives null through get.
        Object object = get(key);
        if (object instanceof String) {
            return (String)object;
        }
        return null;
    }

		
	/**
	 * Builds a reply of the form {"status":"error","msg":...}; a null msg leaves out the msg key.
	 */
	public static LbsJson BuildError(String msg) {
		LbsJson result = new LbsJson();
		result.add("status", "error");
		result.add("msg", msg);
		return result;
	}
	
	/**
	 * Same shape as BuildError, with status "ok".
	 */
	public static LbsJson BuildOk(String msg) {
		LbsJson result = new LbsJson();
		result.add("status", "ok");
		result.add("msg", msg);
		return result;
	}
	
	
	
	/**
	 * Reads a reference stored either as a nested object or as a bare id. For an object, its "id"
	 * wins; if that is absent or empty and the object is an LbsJson, its cached id is used. A
	 * scalar goes through getLong, and any failure gives null: {"k":{"id":7}} and {"k":"7"} both
	 * give 7, while {"k":"abc"} gives null.
	 */
	public  Long getId(String key) {
		if (!has(key) || get(key)==null) {
			return null;
		}
		if (get(key) instanceof JSONObject) {
			if (!this.getJSONObject(key).has("id") || this.getJSONObject(key).get("id")==null || this.getJSONObject(key).get("id").toString().equals("null")|| this.getJSONObject(key).get("id").toString().isEmpty()) {
				if (get(key) instanceof LbsJson && this.getLbsJson(key).id!=null) {	
					return this.getLbsJson(key).id;
				}
				return null;
			}
			else {
				return this.getJSONObject(key).getLong("id");
			}
		}
		if (get(key).toString().isEmpty()){
			return null;
		}
		try {
			return this.getLong(key);
		}
		catch (Exception e) {
			return null;
		}
	}
	
	
	/**
	 * Same lookup as getId(String), but returns the text form and does not fall back to a nested
	 * LbsJson's cached id; a number 7 gives "7".
	 */
	public  String getStrId(String key) {
		if (!has(key) || get(key)==null) {
			return null;
		}
		if (get(key) instanceof JSONObject) {
			if (!this.getJSONObject(key).has("id") || this.getJSONObject(key).get("id")==null || this.getJSONObject(key).get("id").toString().equals("null")|| this.getJSONObject(key).get("id").toString().isEmpty()) {
				return null;
			}
			else {
				return this.getJSONObject(key).get("id").toString();
			}
		}
		if (get(key).toString().isEmpty()){
			return null;
		}
		
		try {
			return get(key).toString();
		}
		catch (Exception e) {
			return null;
		}
	}
	
	@Override
	public LbsJson clone() {
		// Values go through get, so keys holding "", "null" or NULL are left out of the copy,
		// since adding null stores nothing. Table and cached id are carried over.
		LbsJson clon = new LbsJson();
		Iterator<?> keys = keys();

		while( keys.hasNext() ) {
		    String key = (String)keys.next();
		    clon.add(key, get(key));
		}
		clon.table = this.table;
		clon.id = this.id;
		return clon;
	}
	
	/**
	 * Same copy as clone without the array values, so child records are not carried.
	 */
	public LbsJson cloneNoChilds() {
		LbsJson clon = new LbsJson();
		 Iterator<?> keys = keys();

			while( keys.hasNext() ) {
			    String key = (String)keys.next();
			    if (!(get(key) instanceof JSONArray)) {
			    	clon.add(key, get(key));
			    }
			    
			}
			clon.table = this.table;
			clon.id = this.id;
			return clon;
	}

	public Integer getInteger(String key) {
		if (has(key)) {
		// A present key is converted by JSONObject.getInt; an absent key gives null rather than an
		// exception.
		return new Integer(getInt(key));
		}
		return null;	
	}
	
	public List<LbsJson> getList(String key) {
		// Null when the key is absent or its value is not an array.
		if (has(key) && get(key) instanceof JSONArray) {
			return arrayToList(getJSONArray(key));
		}
		return null;	
	}

	/**
	 * Each element is cast to LbsJson, so the array must hold LbsJson objects, as the
	 * string-and-table constructor and parseFromXml build; a plain JSONObject element throws
	 * ClassCastException.
	 */
	public static List<LbsJson> arrayToList(JSONArray array) {
		List<LbsJson> result = new ArrayList<LbsJson>();
		for(int x = 0; x<array.length();x++) {
			result.add((LbsJson) array.get(x));
		}
		
		return result;
	}
	
	/**
	 * Keeps list order.
	 */
	public static JSONArray listToArray(List<LbsJson> list) {
		JSONArray result = new JSONArray();
		for(int x = 0; x<list.size();x++) {
			result.put(list.get(x));
		}
		
		return result;
	}

	public void removeAllNulls() {

		 // Keys are collected first and removed after the walk, because removing while iterating
		 // the key set would break the iterator. Keys whose value get reads as null are removed,
		 // which includes "", "null" and NULL.
		 List<String> toDelete  = new ArrayList<String>();
		 Iterator<?> keys = this.keys();

			while( keys.hasNext() ) {
			    String key = (String)keys.next();
			    if (this.get(key)==null) {
			    	toDelete.add(key);
			    }
			}
			for(String k : toDelete ) {
				this.remove(k);
			}
		
	}

	/**
	 * Linear search that returns the first field whose name matches, or null when none does.
	 */
	public static MetaField getField(List<MetaField> fields, String name) {
		for(MetaField f : fields) {
			if (f.name.equals(name)) {
				return f;
			}
		}
		return null;
	}

	
	/**
	 * Built from the cached field, not getId(), so a record whose id is only under the "id" key
	 * gives a key with a null id.
	 */
	public LbsKey getKey() {
		return new LbsKey(table, id);
	}

	public static String getAsXml(List<LbsJson> dataList) {
	      // Dates are written only to the second, so milliseconds are lost on the way back through
	      // parseFromXml; Timestamp values are written the same way.
	      SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	      dformat.setTimeZone(TimeZone.getTimeZone("America/Mexico_City"));
	      Document doc = null;
	try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception e) {
			System.out.println("Error : "+e);
		} 
	      
      // The root is "Data", with one element per record named by its table or "unknown". Table
      // names and keys become element names, so each must be a valid XML name or createElement
      // throws.
      Element rootElement = doc.createElement("Data");
      doc.appendChild(rootElement);
	      for(LbsJson data : dataList) {
	      Element dataElement = null;
	      if (data.table!=null) {
	    	  dataElement = doc.createElement(data.table);  
	      }
	      else {
	    	  dataElement = doc.createElement("unknown");
	      }
	      rootElement.appendChild(dataElement);
	      // The id attribute comes from getId, so from the cached field or the plain "id" key;
	      // "id_<table>" is also written as an ordinary field.
	      if (data.getId()!=null) {
	    	  dataElement.setAttribute("id", data.getId().toString());
	      }
	     
	      Iterator<?> keys = data.keys();
		while( keys.hasNext() ) {
		    String key = (String)keys.next();
	    	  if (data.get(key)!=null) {
	    		  Element fieldElement = doc.createElement(key);  
	    		  // The type attribute is the value's simple class name, such as Long, String,
	    		  // JSONArray or LbsJson. parseFromXml restores byte[], List, JSONArray, Date and
	    		  // Timestamp to objects and keeps every other value as its text, so numbers and
	    		  // nested LbsJson come back as strings.
	    		  fieldElement.setAttribute("type",data.get(key).getClass().getSimpleName());
	    		  if (data.get(key) instanceof byte[]) {
	    			  fieldElement.setAttribute("value",Base64.toBase64String((byte[]) data.get(key)));
	    		  }
	    		  else if (data.get(key) instanceof Date) {
	    			  fieldElement.setAttribute("value",dformat.format(data.get(key)));
	    		  }
	    		  else {
	    			  // Arrays and nested objects are written as their JSON text.
	    			  fieldElement.setAttribute("value",data.get(key).toString());
	    		  }
	    		  dataElement.appendChild(fieldElement);
	    	  }
	      }
	    }

	    return LbsXml.toString(doc);
	}
	
	public String getAsXml() {
		// Wraps this record in a one-element list, giving a Data root with a single child.
		return LbsJson.getAsXml(Arrays.asList(new LbsJson[] {this}));
	}
	
	public static List<LbsJson> parseFromXml(String xmlData)  {
	    SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	dformat.setTimeZone(TimeZone.getTimeZone("America/Mexico_City"));
	    List<LbsJson> result = new ArrayList<>();

	    try {
	    // Parser errors leave as myXmlParsingException and are rethrown at the end as
	    // RuntimeException.
	    ByteArrayInputStream ins = new ByteArrayInputStream(xmlData.getBytes("UTF8"));

	    Document xmlDoc = null;
	    try {
	    	// no external entities or DTDs are resolved
	    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    	factory.setXIncludeAware(false);
	    	factory.setExpandEntityReferences(false);
	    	xmlDoc = factory.newDocumentBuilder().parse(ins);
	    } catch (SAXException e) {
	      throw new  myXmlParsingException(e);
	    } catch (IOException e) {
	      throw new  myXmlParsingException(e);
	    } catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	    
	    // A root with no children gives an empty list.
	    if(xmlDoc.getDocumentElement().getFirstChild()==null){
	    	return result;
	    }

	    Node dataElement = null;
	    // Starts at the first element under the root, stepping past one leading text node such as
	    // indentation; the loop below skips any other non-element nodes.
	    if  (xmlDoc.getDocumentElement().getFirstChild() instanceof Element) {
	      dataElement = (Element)xmlDoc.getDocumentElement().getFirstChild();
	    }
	    else {
	      dataElement = (Element)xmlDoc.getDocumentElement().getFirstChild().getNextSibling();
	    }
	    
	    	    
	    while (dataElement != null) {
	      if (!(dataElement instanceof Element)){
	        dataElement = dataElement.getNextSibling();
	        continue;
	      }
	      LbsJson data = new LbsJson();
	      // The element name becomes the table, so a record that getAsXml wrote as "unknown" comes
	      // back with table "unknown".
	      data.table = dataElement.getNodeName();
	      // getAttribute returns an empty string when the attribute is missing, so only a
	      // non-empty id sets the field and "id_<table>". A later "id_<table>" field element
	      // replaces that Long with its text.
	      if ( (((Element) dataElement).getAttribute("id")!=null) && (((Element) dataElement).getAttribute("id").length()!=0)) {
	    	  data.id = new Long (((Element) dataElement).getAttribute("id"));
	    	  data.add("id_"+data.table, data.id);
	      }
	      Node fieldNode = dataElement.getFirstChild();
	      while (fieldNode!=null) {
	    	  if (!(fieldNode instanceof Element)){
	    		  fieldNode = fieldNode.getNextSibling();
	    		  continue;
	    	  }
	    	  if ( ((Element) fieldNode).getAttribute("type").equals("byte[]")) {	    		  
	    		  data.add(fieldNode.getNodeName(),Base64.decode(((Element) fieldNode).getAttribute("value")));
	    	  }
	    	  else if ( ((Element) fieldNode).getAttribute("type").equals("List")) {
			 
	    		  // A List field holds record elements of its own. It is serialized through LbsXml
	    		  // and parsed again with the field element as the root, giving a JSONArray of
	    		  // LbsJson.
	    		  data.add(fieldNode.getNodeName(),LbsJson.listToArray(LbsJson.parseFromXml(new LbsXml((Element) fieldNode).toString())));
	    	  }
	    	  else if ( ((Element) fieldNode).getAttribute("type").equals("JSONArray")) {
	    		  // A child array, which getAsXml writes as JSON text, comes back with its records
	    		  // as LbsJson children.
	    		  JSONArray array = new JSONArray(((Element) fieldNode).getAttribute("value"));
	    		  JSONArray children = new JSONArray();
	    		  for (int x = 0; x < array.length(); x++) {
	    			  children.put(array.get(x) instanceof JSONObject ? new LbsJson(array.getJSONObject(x)) : array.get(x));
	    		  }
	    		  data.add(fieldNode.getNodeName(), children);
	    	  }
	    	  else if ( ((Element) fieldNode).getAttribute("type").equals("Header")) {	    		  
		    	  
		    	  data.add(fieldNode.getNodeName(),((Element) fieldNode).getAttribute("value"));
		      }
	    	  else if ( (((Element) fieldNode).getAttribute("type").equals("Date")) || (((Element) fieldNode).getAttribute("type").equals("Timestamp")) ) {	    		  
	    		  // A value that does not match yyyy-MM-dd HH:mm:ss is dropped, and its key is not
	    		  // added.
	    		  try {
					data.add(fieldNode.getNodeName(),dformat.parse(((Element) fieldNode).getAttribute("value")));
				} catch (ParseException e) {
				}
        	  }
	    	  else {
	    		  data.add(fieldNode.getNodeName(),((Element) fieldNode).getAttribute("value"));
	    	  }
	    	  fieldNode = fieldNode.getNextSibling();
	      }
	      
	      // Records are kept in document order.
	      result.add(data);

	      dataElement = dataElement.getNextSibling();
	    } //while
	    } catch (UnsupportedEncodingException e) {
		      e.printStackTrace();
		      }catch (myXmlParsingException e) {
			      throw new RuntimeException(e);
			      }
	    return result;
	  }

	public  void setNull(String key) {
		// Stores JSONObject.NULL, so the key stays present and has returns true while get returns
		// null; add(key, null) would remove the key instead.
		this.put(key, JSONObject.NULL);
	}
}
