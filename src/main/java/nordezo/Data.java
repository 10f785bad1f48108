/*
 * Keeps the program's whole editable state (subjects, classes, participants, results and settings)
 * in one nested HashMap under string keys, and mirrors parts of it into snapshot arrays that Swing
 * list models read. Most mutating methods write to the map and then call miscRevalidateData. That
 * call rebuilds the arrays and fires contentsChanged on each model's listeners, and lookups such
 * as fa_create_or_get scan those arrays, so they depend on it having run. Running jobs (D_BeA,
 * D_BeB) live only in two in-memory TreeMaps; when one finishes, its result string moves into the
 * map under the same ID. The import methods parse several line-based file formats into D_Ku course
 * records, after first clearing the affected assignments, and hand them to misc_import_add_kurse.
 * misc_save and misc_open serialize only the map, and most methods synchronize on this instance.
 */
package nordezo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.DefaultListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class Data
{	

	/**
	 * Dieses Objekt enthält die Speicherstruktur.
	 * Als Key Value Store wird eine HashMap verwendet.
	 */	
	private HashMap<String,Object> map = new HashMap<>();
	/**
	 * Running A jobs keyed by ID in ascending order; held only in memory, so misc_save never
	 * writes them and misc_open leaves them as they are.
	 */
	private final TreeMap<Integer,D_BeA> map_beA = new TreeMap<>();
	/**
	 * Same for B jobs; beB_create keeps their IDs apart from the keys of erB_all.
	 */
	private final TreeMap<Integer,D_BeB> map_beB = new TreeMap<>();
	
	/**
	 * ListModels für Fächer, Klassen und Teilnehmer
	 */	
	final FaListModel fa_list_model = new FaListModel();
	/**
	 * Like fa_list_model, each model here only wraps a snapshot array below and is refreshed by
	 * miscRevalidateData, not by add or remove calls.
	 */
	final KlListModel kl_list_Model = new KlListModel();
	final TeListModel te_list_model = new TeListModel();
	
	/**
	 * ListModels für Bearbeitungen und Ergebnisse
	 */
	final BeAListModel beA_list_model = new BeAListModel();
	final ErAListModel erA_list_model = new ErAListModel();
	final BeBListModel beB_list_model = new BeBListModel();
	final ErBListModel erB_list_model = new ErBListModel();
	
	/**
	 * Snapshot arrays, replaced as a whole by miscRevalidateData; they start empty so the models
	 * report size 0 before the first revalidation. The *_create_or_get and *_get_from_array
	 * lookups scan these arrays, not the map.
	 */
	D_Fa[] fa_Array = new D_Fa[0];
	D_Kl[] kl_Array = new D_Kl[0];
	D_Te[] te_Array = new D_Te[0];
	/**
	 * Running jobs in ascending ID order, copied from map_beA without sorting again.
	 */
	private D_BeA[] beA_array = new D_BeA[0];
	/**
	 * Result snapshots built from erA_all and erB_all, where each value is the result string of a
	 * finished job.
	 */
	private D_ErA[] erA_array = new D_ErA[0];
	private D_BeB[] beB_array = new D_BeB[0];
	private D_ErB[] erB_array = new D_ErB[0];
	
	/**
	 * Konstruktor...
	 */
	public Data()
	{
		// Revalidation through misc_reset lazily creates the FÄCHER, KLASSEN, TEILNEHMER and both
		// result sub-maps, so a new instance already holds them.
		this.misc_reset();
	}
	
	synchronized void misc_reset()
	{	
		// Drops all subjects, classes, participants, results and settings; the co_get_* getters
		// recreate their defaults on the next read.
		this.map.clear();
		
		// Running jobs are not part of the map, so they are stopped and removed separately.
		misc_kill_all_processes();
		
		miscRevalidateData();
	}
	
	synchronized void misc_kill_all_processes()
	{
		// Kopie der Schlüssel, da beA_del/beB_del die Maps verändern
		for (int id : new TreeSet<>(map_beA.keySet()))
		{
			// Each deletion revalidates on its own, so the lists are rebuilt once per job and once
			// more by the caller.
			this.beA_del(id);
		}
		for (int id : new TreeSet<>(map_beB.keySet()))
		{
			this.beB_del(id);
		}
	}
	
	synchronized void misc_reset_fachkonferenzteilnahmen()
	{
		// Only the FÄCHER flags of each participant are emptied; participants, subjects and class
		// assignments remain.
		for (int teID : te_all().keySet())
		{
			te_single_faecher(teID).clear();
		}
		misc_kill_all_processes();
		
		miscRevalidateData();
	}
	
	synchronized void misc_reset_klassenteilnahme()
	{
		// Empties both class priority maps and the per-class subject strings of each participant,
		// leaving FÄCHER untouched, so the course imports start from no class links.
		for (int teID : te_all().keySet())
		{
			te_single_klassen(teID).clear();
			te_single_klassen2(teID).clear();
			te_single_klassenfaecher(teID).clear();
		}
		misc_kill_all_processes();
		
		miscRevalidateData();
	}
	
	
	
	synchronized void misc_save(ObjectOutputStream oos) throws IOException
	{
		// Only the nested map is written; running jobs and snapshot arrays are not, the arrays
		// being rebuilt after loading.
		oos.writeObject(this.map);
	}
	
	/**
	 * Liest die Speicherstruktur aus dem Stream.
	 * @param ois
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	synchronized void misc_open(ObjectInputStream ois) throws  IOException, ClassNotFoundException
	{
		// The filter accepts only the listed classes and rejects every other one through the
		// trailing !*, in which case readObject throws InvalidClassException and the current map
		// stays in place.
		ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
				"java.util.HashMap;java.util.Map$Entry;java.lang.String;java.lang.Integer;java.lang.Number;java.lang.Boolean;!*"));
		// Replacing the reference detaches any sub-map a caller obtained earlier through fa_all,
		// te_all or the other accessors.
		map = (HashMap<String, Object>) ois.readObject();
		
		// Rebuilds every list from the loaded map; running jobs in map_beA and map_beB are kept.
		miscRevalidateData();
	}
	
	/**
	 * Erste Zeile ist eine Überschrift, danach z. B.:
	 * 000001|ABC|2020-01-01T00:00:00.0000000|008-132-
	 * @param file
	 */
	synchronized void misc_import_schild_ll(File file) throws FileNotFoundException, IOException, InternalException, UserException
	{
		// Subject flags are cleared first, so after the import a participant holds only the
		// subjects listed for them in the file.
		misc_reset_fachkonferenzteilnahmen();		
		
		try (BufferedReader br = new BufferedReader(new FileReader(file)))
		{
			String line = br.readLine(); // Überschriftenzeile
			
			while (br.ready())
            {
            	line = br.readLine();
            	// Lines with fewer than four pipe-separated fields are skipped; field 0 is the
            	// participant short name and field 3 the hyphen-joined subject short names.
            	final String split[] = line.split("\\|");
            	if (split.length >= 4)
            	{
            		final String teKuerzel = split[0];
            		D_Te te = te_create_or_get(teKuerzel);
            		// String.split drops trailing empty strings, so a final hyphen adds no
            		// subject; an empty piece between two hyphens reaches fa_create, which throws
            		// UserException for a blank short name.
            		String split2[] = split[3].split("\\-");
            		for (final String faKuerzel : split2)
            		{
            			D_Fa fa = fa_create_or_get(faKuerzel);
            			// Sets the flag without revalidation; the subject and participant arrays
            			// were already refreshed by the create calls.
            			te_single_set_fach(te.id, fa.id, true);
            		}
            	}
            }
		}
	}
	
	
	synchronized void misc_import_untis_kurse(File file) throws FileNotFoundException, IOException, UserException, InternalException
	{
		// Both class maps and the class subjects of every participant are cleared and processes
		// stopped before the import.
		misc_reset_klassenteilnahme();
		
		// Course records in file order; a continuation row extends the last one.
		final LinkedList<D_Ku> listKu = new LinkedList<>();
		
		try (BufferedReader br = new BufferedReader(new FileReader(file)))
		{
			while (br.ready())
            {
            	String line = br.readLine();
            	String split[] = line.split("\\,");
            	
            	//{"" Summe",",,0,,"12A0,12B0,12C0","AAA,BBB1,CCC2","CH,LK1,EN1"}

                if (split.length >= 7)
                {
                	// Quotes are stripped from each used field; field 0 becomes the D_Ku id and
                	// field 3 decides whether the row starts a new course.
                	final String id0 = split[0].replaceAll("\"", "");
                	final String id3 = split[3].replaceAll("\"", "");
                	String klKuerzel = split[4].replaceAll("\"", "");
                	String teKuerzel = split[5].replaceAll("\"", "");
                	String faKuerzel = split[6].replaceAll("\"", "");
                	
                	klKuerzel = klKuerzel.trim();
                	teKuerzel = teKuerzel.trim();
                	faKuerzel = faKuerzel.trim();
                	
                	// Rows missing a class, participant or subject are ignored entirely,
                	// continuation rows included.
                	if (!klKuerzel.isEmpty() && ! teKuerzel.isEmpty() && ! faKuerzel.isEmpty())
                	{
                		// A field 3 of exactly "0" adds this row's class and subject to the course
                		// started by the previous accepted row; any other value starts a new
                		// course with this row's participant.
                		if (id3.equals("0"))
                		{
                			D_Ku ku = listKu.getLast();
                			ku.klKuerzelSet.add(klKuerzel);
                			ku.faKuerzelSet.add(faKuerzel);
                		}
                		else
                		{
                			listKu.addLast(new D_Ku(id0, klKuerzel, teKuerzel, faKuerzel));
                		}
                	}
                }
            }
            }

		/**
		 * Datenbanken neu ableiten!
		 */
		
		misc_import_add_kurse(listKu);
	}
	
	synchronized void misc_import_stupas_kurse(File file) throws FileNotFoundException, IOException, UserException, InternalException
	{		
		misc_reset_klassenteilnahme();
				
		
		final LinkedList<D_Ku> listKu = new LinkedList<>();
		
		// The file is decoded as x-MacRoman; the reader's constructor throws
		// UnsupportedEncodingException, an IOException, if the runtime lacks that charset.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "x-MacRoman")))		
		{
			while (br.ready())
            {
            	String line = br.readLine();
            	String split[] = line.split("\t");

                // Tab-separated rows need at least nine fields: 0 course ID, 4 participant, 6
                // subject, 8 class, each trimmed.
                if (split.length >= 9)
                {
                	String kuID = split[0].trim();
                	String teKuerzel = split[4].trim();
                	String faKuerzel = split[6].trim();
                	String klKuerzel = split[8].trim();                	
                	
                	if (!klKuerzel.isEmpty() && ! teKuerzel.isEmpty() && ! faKuerzel.isEmpty())
                	{
                		// Rows merge only with the directly preceding course: IDs A, A, B, A give
                		// three courses, the last A separate from the first.
                		if (listKu.isEmpty() || ! listKu.getLast().id.equals(kuID))
                		{
                			D_Ku ku = new D_Ku(kuID, klKuerzel, teKuerzel, faKuerzel);
                			listKu.addLast(ku);
                			
                		}
                		else
                		{
                			D_Ku ku = listKu.getLast();
                			ku.klKuerzelSet.add(klKuerzel);
                			ku.faKuerzelSet.add(faKuerzel);
                		}
                		
                	}
                }
            }
            }

		/**
		 * Datenbanken neu ableiten!
		 */
		
		misc_import_add_kurse(listKu);
	}
	
	
	/**
	 * @param file
	 */
	void misc_import_schild_pluemper(File file) throws FileNotFoundException, IOException, InternalException, UserException
	{
		/**
		 * 0      1      2   3
		 * AB;KL-X1;MU1;1
		 * AB;KL-X1;IF3;2
		 * CD;KL-Y3;PF3;3
		 * CD;KL-Y3;GE3;3
		 */
		
		misc_reset_klassenteilnahme(); // Alles löschen	
		
		// listKu keeps file order for the final add, while mapKu finds a course by ID anywhere in
		// the file, so equal IDs merge even when not adjacent. In the sample above, the two CD
		// rows with ID 3 become one course with class KL-Y3 and subjects PF3 and GE3.
		final LinkedList<D_Ku> listKu = new LinkedList<>();
		final HashMap<Integer, D_Ku> mapKu = new HashMap<>();
		
		// Rows with an empty ID field take IDs counting down from -1, so each such row gets a
		// distinct negative ID and its own course.
		int fakeID = -1;
		
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8")))		
		{
			
			while (br.ready())
            {
            	String line = br.readLine();
            	// The limit -1 keeps trailing empty fields, so a row ending in ';' still has four
            	// fields with an empty ID; rows with any other field count are skipped.
            	String split[] = line.split("\\;", -1);
            	
            	if (split.length == 4)
            	{
            		String teKuerzel = split[0];
            		String klKuerzel = split[1];
            		String faKuerzel = split[2];
            		
            		// A non-numeric ID makes parseInt throw NumberFormatException, which ends the
            		// import after the reset above has already run.
            		final int kuID = split[3].trim().isEmpty() ? fakeID-- : Integer.parseInt(split[3].trim());
            		
            		if (mapKu.containsKey(kuID))
            		{
            			final D_Ku ku = mapKu.get(kuID);
            			ku.klKuerzelSet.add(klKuerzel);
            			ku.faKuerzelSet.add(faKuerzel);
            		}
            		else
            		{
            			// The ID is stored as text; misc_import_add_kurse does not read it.
            			final D_Ku ku = new D_Ku("" + kuID, klKuerzel, teKuerzel, faKuerzel);
            			mapKu.put(kuID, ku);
            			listKu.addLast(ku);
            		}
            	}
            }
            }

		/**
		 * Datenbanken neu ableiten!
		 */
		
		misc_import_add_kurse(listKu);
	}


	void misc_import_fpa_westphal(File file) throws InternalException, UserException, FileNotFoundException, UnsupportedEncodingException, IOException
	{										
		misc_reset_klassenteilnahme(); // Alles löschen	
		
		final LinkedList<D_Ku> listKu = new LinkedList<>();
		
		// Every course record gets ID "0"; misc_import_add_kurse ignores IDs, so this does not
		// affect the result.
		int kuID = 0;
		
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8")))		
		{
			
			while (br.ready())
            {
            	String line = br.readLine();
            	// Only rows with exactly five semicolon-separated fields are used; trailing empty
            	// fields count because of the limit -1.
            	String split[] = line.split("\\;", -1);

            	if (split.length == 5)
            	{
            		int klNummer = -1;
            		try
            		{
            			// Rows whose first field is not an integer, such as a header, are skipped.
            			klNummer = Integer.parseInt(split[0].trim());
            		}
            		catch(Exception ex)
            		{
            			continue;
            		}
            		String klKuerzel = "" + klNummer;
            		// Pads the number to three digits and appends the subject: field 0 "7" and
            		// field 4 "M" give the class short name "007_M"; numbers of three or more
            		// digits stay as they are.
            		while (klKuerzel.length() < 3)
            		{
            			klKuerzel = "0" + klKuerzel;
            		}
            		
            		String faKuerzel = split[4];
            		
            		klKuerzel = klKuerzel + "_" + faKuerzel;
            		
            		
            		
            		// Each row yields three single-class courses for the same class, with fields
            		// 1, 2 and 3 as participants and the Static role constants as their subjects.
            		for (int i=1; i<=3; i++)
            		{
            			if (i==1) { faKuerzel = Static.FPA_PRUEFER; }
            			if (i==2) { faKuerzel = Static.FPA_VORSITZ; }
            			if (i==3) { faKuerzel = Static.FPA_PROTOKOLL; }

            			D_Ku ku = new D_Ku("" + kuID, klKuerzel, split[i], faKuerzel);
            			listKu.addLast(ku);
            		}
            	}
            }
            }
		
		misc_import_add_kurse(listKu);
	}
	
	/**
	 * @param listKu
	 * @throws InternalException
	 * @throws UserException
	 */
	private void misc_import_add_kurse(LinkedList<D_Ku> listKu) throws InternalException, UserException
	{
		// Courses are applied in list order; participants and classes not yet present are created
		// on the way, and each creation revalidates the lists.
		for (final D_Ku ku : listKu)
		{
			// A single class goes into the priority-1 map KLASSEN; te_single_set_klasse clears a
			// priority-2 flag for that class left by an earlier course.
			if (ku.klKuerzelSet.size() == 1)
			{
				final D_Te te = te_create_or_get(ku.teKuerzel);
				final D_Kl kl = kl_create_or_get(ku.klKuerzelSet.first());	
				te_single_set_klasse(te.id, kl.id, true);
				for (final String sFach : ku.faKuerzelSet)
    			{
    				te_single_append_klassenfach(te.id, kl.id, sFach);
    			}
			}
			else if (ku.klKuerzelSet.size() >= 2)
    		{
				// Courses spanning two or more classes mark each class as priority 2 in KLASSEN2,
				// which in turn clears a priority-1 flag from an earlier course, so the later
				// course wins; the course's subjects are appended for every class.
				final D_Te te = te_create_or_get(ku.teKuerzel);
    			for (final String klKuerzel : ku.klKuerzelSet)
    			{
    				final  D_Kl kl = kl_create_or_get(klKuerzel);   			
    				te_single_set_klasse2(te.id, kl.id, true);
    				for (final String sFach : ku.faKuerzelSet)
        			{
        				te_single_append_klassenfach(te.id, kl.id, sFach);
        			}	
    			}
    		}
			else
			{
				// A course with an empty class set is only printed to standard output and
				// otherwise skipped.
				System.out.println("NOT " + ku);
			}
		}
	}

	
	/**
	 * INTERN
	 * Aufrufen, wenn die Daten verändert werden.
	 * Die Listen werden komplett neu aufgebaut und die ListDataListener benachrichtigt.
	 */
	private synchronized void miscRevalidateData()
	{
		// Each section sizes a new array to its source, fills it, and then tells every listener of
		// the matching model that its contents changed; all sections except the two job lists also
		// sort the array.
		HashMap<Integer, Object> faMap = this.fa_all();
		
		this.fa_Array = new D_Fa[faMap.size()];
		int i = 0;
		// The TreeSet fixes only the fill order; the final order comes from Arrays.sort, which
		// uses D_Fa's natural ordering.
		for (int id : new TreeSet<>(faMap.keySet()))
		{
			this.fa_Array[i] = new D_Fa(id, this.fa_single_get_kuerzel(id), this.fa_single_get_name(id));
			
			i++;
		}
		Arrays.sort(fa_Array);
		
		for (ListDataListener ldl : this.fa_list_model.getListDataListeners())
		{
			// The event goes straight to each registered listener, which then reads the new array
			// through getSize and getElementAt.
			ldl.contentsChanged(new ListDataEvent(this.fa_list_model, 0, 0, this.fa_list_model.size()-1));
		}
		
		
		
		HashMap<Integer, Object> klMap = this.kl_all();
		
		this.kl_Array = new D_Kl[klMap.size()];
		i = 0;
		for (int id : new TreeSet<>(klMap.keySet()))
		{
			this.kl_Array[i] = new D_Kl(id, this.kl_single_get_kuerzel(id));
			i++;
		}
		Arrays.sort(kl_Array);
		for (ListDataListener ldl : this.kl_list_Model.getListDataListeners())
		{
			ldl.contentsChanged(new ListDataEvent(this.kl_list_Model, 0, 0, this.kl_list_Model.size()-1));
		}
		
		
		
		final HashMap<Integer, Object> teMap = this.te_all();
		this.te_Array = new D_Te[teMap.size()];
		i = 0;

		// HashMap iteration order is unspecified here, but the sort below sets the final order.
		for (int teID : teMap.keySet())
		{
			// These getters store an empty string for a missing NAME, VORNAME or KÜRZEL, so
			// revalidation itself can add keys to the saved map.
			final String teName = this.te_single_get_name(teID);
			final String teVorname = this.te_single_get_vorname(teID);
			final String teKuerzel = this.te_single_get_kuerzel(teID);
				
			this.te_Array[i] = new D_Te(teID, teName, teVorname, teKuerzel);
			
			i++;
		}
		Arrays.sort(this.te_Array);
		
		for (final ListDataListener ldl : this.te_list_model.getListDataListeners())
		{
			ldl.contentsChanged(new ListDataEvent(this.te_list_model, 0, 0, this.te_list_model.size()-1));
		}
		
		

		
		// Jobs are copied in ascending ID order from the TreeMap.
		this.beA_array = new D_BeA[this.map_beA.size()];
		i = 0;

		for (int id : this.map_beA.keySet())
		{
			this.beA_array[i] = this.map_beA.get(id);
			i++;
		}
		
		for (final ListDataListener ldl : this.beA_list_model.getListDataListeners())
		{
			ldl.contentsChanged(new ListDataEvent(this.beA_list_model, 0, 0, this.beA_list_model.size()-1));
		}
		
		this.beB_array = new D_BeB[this.map_beB.size()];
		i = 0;

		for (int id : this.map_beB.keySet())
		{
			this.beB_array[i] = this.map_beB.get(id);
			i++;
		}
		
		for (final ListDataListener ldl : this.beB_list_model.getListDataListeners())
		{
			ldl.contentsChanged(new ListDataEvent(this.beB_list_model, 0, 0, this.beB_list_model.size()-1));
		}
		
		
		
		final HashMap<Integer, Object> erMap = this.erA_all();
		
		this.erA_array = new D_ErA[erMap.size()];
		i = 0;
		for (int erID : erMap.keySet())
		{
			// Each result value is cast to String; beA_finished stores the job's result text
			// there.
			final String data = (String) erMap.get(erID);
			this.erA_array[i] = new D_ErA(erID, data);
			i++;
		}
		Arrays.sort(this.erA_array);
		
		for (final ListDataListener ldl : this.erA_list_model.getListDataListeners())
		{
			ldl.contentsChanged(new ListDataEvent(this.erA_list_model, 0, 0, this.erA_list_model.size()-1));
		}
		
		
		final HashMap<Integer, Object> erB_map = this.erB_all();
		
		this.erB_array = new D_ErB[erB_map.size()];
		i = 0;
		for (int erID : erB_map.keySet())
		{
			final String data = (String) erB_map.get(erID);
			this.erB_array[i] = new D_ErB(erID, data);
			i++;
		}
		Arrays.sort(this.erB_array);
		
		for (final ListDataListener ldl : this.erB_list_model.getListDataListeners())
		{
			ldl.contentsChanged(new ListDataEvent(this.erB_list_model, 0, 0, this.erB_list_model.size()-1));
		}
	}
	
	/**
	 * Alle Fächer
	 * @return
	 */
	synchronized HashMap<Integer, Object> fa_all()
	{
		// Creates the sub-map on first access, so callers never get null; te_all, kl_all, erA_all,
		// erB_all and the co_get_* settings use the same lazy pattern.
		if (! this.map.containsKey("FÄCHER"))
		{
			this.map.put("FÄCHER", new HashMap<Integer, Object>());
		}
		return (HashMap<Integer, Object>) this.map.get("FÄCHER");
	}

	/**
	 * Returns null for an unknown ID, and the one-line accessors after it then throw
	 * NullPointerException.
	 */
	synchronized HashMap<String, Object> fa_single(int id) { return (HashMap<String, Object>)fa_all().get(id); }
	synchronized String fa_single_get_kuerzel(int id) { return (String) fa_single(id).get("KÜRZEL"); }
	/**
	 * Each setter revalidates at once so the arrays and lists show the change.
	 */
	synchronized void fa_single_set_kuerzel(int id, String newKuerzel) { fa_single(id).put("KÜRZEL", newKuerzel); miscRevalidateData(); }
	synchronized String fa_single_get_name(int id) { return (String)fa_single(id).get("NAME"); }
	synchronized void fa_single_set_name(int id, String newName) { fa_single(id).put("NAME", newName); miscRevalidateData(); }
	
	/**
	 * Gibt es schon ein Fach mit Kürzel kuerzel ?
	 * @param kuerzel
	 * @return
	 */
	synchronized boolean fa_exists(String kuerzel)
	{
		// Linear scan comparing short names exactly and case-sensitively.
		final HashMap<Integer, Object> faMap = this.fa_all();
		for (int id : faMap.keySet())
		{
			if (this.fa_single_get_kuerzel(id).equals(kuerzel))
			{
				return true;
			}
		}
		return false;
	}
	
	synchronized D_Fa fa_create(String newKuerzel) throws UserException, InternalException
	{
		// Only blank input is rejected; the short name is stored and compared untrimmed, so "M "
		// and "M" count as different subjects.
		if (newKuerzel.trim().isEmpty())
    	{
    		throw new UserException("Ungültiger Name für ein Fach!");
    	}
		
		if (this.fa_exists(newKuerzel))
    	{
    		throw new UserException("Das Fach '" + newKuerzel + "' gibt es bereits!");
    	}
		
		// 1. ID für neues Objekt finden!
		int id = 0;
		// The new ID is one more than the largest key, 1 for an empty map; keys 1 and 4 give 5,
		// and a freed ID is not reused while a higher one exists.
		final HashMap<Integer, Object> faMap = this.fa_all();
		for (int idOld : faMap.keySet())
		{
			id = Math.max(id, idOld);
		}
		id++;
		
		// 2. Objekt erzeugen
		faMap.put(id, new HashMap<String ,Object>());
		// Both setters revalidate, as does the call below; fa_get_from_array needs the new ID to
		// be in fa_Array already, or it throws InternalException.
		this.fa_single_set_kuerzel(id, newKuerzel);
		this.fa_single_set_name(id, "");
		
		miscRevalidateData();
		
		return this.fa_get_from_array(id);
	}
	
	synchronized D_Fa fa_create_or_get(String faKuerzel) throws UserException, InternalException
	{
		// Searches the snapshot array rather than the map; this matches the map because each
		// subject change revalidates.
		for (D_Fa fa : fa_Array)
		{
			if (faKuerzel.equals("VA"))
			{
				System.out.println("-----> " + fa.kuerzel + "," + faKuerzel + "," + fa.kuerzel.equals(faKuerzel));
			}
			
			if (fa.kuerzel.equals(faKuerzel))
			{
				return fa;
			}
		}
		
		// Creates the subject when no short name matches; a blank short name makes fa_create throw
		// UserException.
		return this.fa_create(faKuerzel);
	}
	
	synchronized D_Fa fa_get_from_array(int id) throws InternalException
	{
		// Linear search; an ID missing from the snapshot is reported as InternalException.
		for (int i=0; i<fa_Array.length; i++)
		{
			if (fa_Array[i].id == id)
			{
				return fa_Array[i];
			}
		}
		throw new InternalException("Das Fach mit ID '"+id+"' konnte in 'faArray' nicht gefunden werden!");
	}
	
	synchronized void fa_del(D_Fa fa)
	{
		final HashMap<Integer, Object> faMap = this.fa_all();
		faMap.remove(fa.id);
		// Participants' flags for the subject are set to false rather than removed, so their
		// FÄCHER maps keep the old key.
		this.te_all_remove_fach(fa.id);
		miscRevalidateData();
	}
	
	synchronized void fa_del(int faID)
	{
		final HashMap<Integer, Object> faMap = this.fa_all();
		faMap.remove(faID);
		this.te_all_remove_fach(faID);
		miscRevalidateData();
	}
	
	/**
	 * Kann das Kürzel des Fachs mit ID="id" auf "newKurzel" geändert werden?
	 * Ja, wenn es kein anderes Fach mit diesem neuen Kürzel gibt
	 * @param id
	 * @param newKurzel
	 * @return
	 */
	synchronized boolean fa_valid_change_kuerzel(int id, String newKurzel)
	{
		// A blank short name is never valid.
		if (newKurzel.trim().isEmpty())
    	{
			return false;
    	}
		
		final HashMap<Integer, Object> faMap = this.fa_all();
		for (int idOld : faMap.keySet())
		{
			// The subject's own ID is skipped, so keeping its current short name counts as valid.
			if (idOld != id && this.fa_single_get_kuerzel(idOld).equals(newKurzel))
			{
				return false;
			}
		}
		return true;
	}
	
	
	synchronized void  fa_merge(LinkedList<Integer> list) throws UserException, InternalException
	{
		// Neuen Datensatz anlegen...
		String faKuerzel = "";
		// Joins the short names in list order with "|": subjects D and E give "D|E"; if that name
		// already exists, fa_create throws UserException before anything changes.
		for (int faID : list)
		{
			faKuerzel = faKuerzel + (faKuerzel.isEmpty() ? "" : "|") + this.fa_single_get_kuerzel(faID);
		}
		D_Fa faNeu = this.fa_create(faKuerzel);
		
		// Teilnehmer umhängen...
		for (int teID : this.te_all().keySet())
		{
			// A participant of any merged subject becomes a participant of the new one;
			// te_single_get_fach stores false for subjects it had no entry for.
			for (int faID : list)
			{
				if (te_single_get_fach(teID, faID))
				{
					te_single_set_fach(teID, faNeu.id, true);
				}
			}			
		}
		
		// Deleting only after reassigning matters, because fa_del sets every participant's flag
		// for the old ID to false.
		for (int faID : list)
		{
			this.fa_del(faID);
		}
	}
	
	
	
	
	/**
	 * Alle Teilnehmer
	 * @return
	 */
	synchronized HashMap<Integer, Object> te_all()
	{
		if (! this.map.containsKey("TEILNEHMER"))
		{
			this.map.put("TEILNEHMER", new HashMap<Integer, Object>());
		}
		return (HashMap<Integer, Object>) this.map.get("TEILNEHMER");
	}

	/**
	 * Returns null for an unknown ID; each te_single_* accessor below then throws
	 * NullPointerException.
	 */
	synchronized HashMap<String, Object> te_single(int id) { return (HashMap<String, Object>)te_all().get(id); }
	/**
	 * This accessor and those below create their nested map or default value on first read, so
	 * even reading a participant can add keys that misc_save later writes.
	 */
	synchronized HashMap<Integer, Boolean> te_single_faecher(int teID) {
		if (! this.te_single(teID).containsKey("FÄCHER"))
		{
			this.te_single(teID).put("FÄCHER", new HashMap<Integer, Boolean>());
		}
		return (HashMap<Integer, Boolean>) this.te_single(teID).get("FÄCHER");
	}
	synchronized HashMap<Integer, Boolean> te_single_klassen(int teID)
	{
		if (! this.te_single(teID).containsKey("KLASSEN"))
		{
			this.te_single(teID).put("KLASSEN", new HashMap<Integer, Boolean>());
		}
		return (HashMap<Integer, Boolean>) this.te_single(teID).get("KLASSEN");
	}
	
	
	synchronized HashMap<Integer, String> te_single_klassenfaecher(int teID)
	{
		if (! this.te_single(teID).containsKey("KLASSENFAECHER"))
		{
			this.te_single(teID).put("KLASSENFAECHER", new HashMap<Integer, String>());
		}
		return (HashMap<Integer, String>) this.te_single(teID).get("KLASSENFAECHER");
	}
	
	/**
	 * Keeps a participant's subjects for one class as a sorted, comma-joined string without
	 * duplicates: "CH" plus "EN" gives "CH,EN", and adding "CH" again leaves it unchanged.
	 */
	synchronized void te_single_append_klassenfach(int teID, int klID, String neuesFach)
	{
		String s = this.te_single_get_klassenfach(teID, klID);
		TreeSet<String> set = new TreeSet<>();
		String[] split = s.split(",");
		set.addAll(Arrays.asList(split));
		set.add(neuesFach);
		String ergebnis = "";
		for (String fach : set)
		{
			// No comma is added while the result is still empty, which also absorbs the empty
			// piece that splitting an empty string yields: "" plus "CH" gives "CH".
			ergebnis = ergebnis.isEmpty() ? "" : ergebnis + ",";
			ergebnis = ergebnis + fach;
		}
		this.te_single_klassenfaecher(teID).put(klID, ergebnis);		
	}
	
	synchronized String te_single_get_klassenfach(int teID, int klID)
	{
		// A missing entry is stored as an empty string first, so te_single_append_klassenfach can
		// always split the value.
		if (! this.te_single_klassenfaecher(teID).containsKey(klID))
		{
			this.te_single_klassenfaecher(teID).put(klID, "");
		}
		return this.te_single_klassenfaecher(teID).get(klID);
	}
	
	
	synchronized HashMap<Integer, Boolean> te_single_klassen2(int teID)
	{
		if (! this.te_single(teID).containsKey("KLASSEN2"))
		{
			this.te_single(teID).put("KLASSEN2", new HashMap<Integer, Boolean>());
		}
		return (HashMap<Integer, Boolean>) this.te_single(teID).get("KLASSEN2");
	}
	
	synchronized D_Te te_create() throws InternalException
	{		
		int id = 0;
		// IDs follow the same max-plus-one rule as fa_create; the new entry starts with empty NAME
		// and VORNAME, and revalidation adds an empty KÜRZEL.
		final HashMap<Integer, Object> teMap = this.te_all();
		for (int idOld : teMap.keySet())
		{
			id = Math.max(id, idOld);
		}
		id++;
		
		// 2. Objekt erzeugen
		teMap.put(id, new HashMap<String ,Object>());
		HashMap<String ,Object> teObj = (HashMap<String ,Object>) teMap.get(id);
		teObj.put("NAME", "");
		teObj.put("VORNAME", "");
		
		miscRevalidateData();
		
		// Needs the revalidation above to have put the new participant into te_Array.
		return this.te_get_from_array(id);
	}
	
	synchronized D_Te te_create_or_get(String teKuerzel) throws InternalException
	{		
		// te_create checks neither blank nor duplicate short names, so duplicates are avoided only
		// through this exact-match lookup.
		for (D_Te te : this.te_Array)
		{
			if (te.kuerzel.equals(teKuerzel))
			{
				return te;
			}
		}
		
		D_Te te = this.te_create();
		// Setting the short name revalidates; the imports read only te.id from the returned
		// object.
		this.te_single_set_kuerzel(te.id, teKuerzel);
		return te;
	}
	
	synchronized D_Te te_get_from_array(int id) throws InternalException
	{
		for (D_Te dte : this.te_Array)
		{
			if (dte.id == id)
			{
				return dte;
			}
		}
		throw new InternalException("Der Teilnehmer mit ID '"+id+"' konnte in 'teArray' nicht gefunden werden!");
	}
	
	synchronized void te_del(D_Te te)
	{
		final HashMap<Integer, Object> teMap = this.te_all();				
		// Only the participant entry is removed; subjects and classes stay as they are.
		teMap.remove(te.id);
		miscRevalidateData();
	}
	
	synchronized void te_single_set_name(int id, String name)
	{
		// Setters, unlike getters, revalidate so the participant list shows the new value.
		te_single(id).put("NAME", name);
		miscRevalidateData();
	}
	
	synchronized String te_single_get_name(int id)
	{
		if (! this.te_single(id).containsKey("NAME"))
		{
			this.te_single(id).put("NAME", "");
		}
		return (String) this.te_single(id).get("NAME");
	}
	
	synchronized void te_single_set_vorname(int id, String vorname)
	{
		te_single(id).put("VORNAME", vorname);
		miscRevalidateData();
	}
	synchronized String te_single_get_vorname(int id)
	{
		if (! this.te_single(id).containsKey("VORNAME"))
		{
			this.te_single(id).put("VORNAME", "");
		}
		return (String) this.te_single(id).get("VORNAME");
	}
	
	synchronized void te_single_set_kuerzel(int id, String teKuerzel)
	{
		te_single(id).put("KÜRZEL", teKuerzel);
		miscRevalidateData();
	}
	synchronized String te_single_get_kuerzel(int id)
	{
		if (! this.te_single(id).containsKey("KÜRZEL"))
		{
			this.te_single(id).put("KÜRZEL", "");
		}
		return (String) this.te_single(id).get("KÜRZEL");
	}
	
	synchronized void te_single_set_fach(int teID, int faID, boolean selected)
	{
		// No revalidation follows, since none of the snapshot arrays holds these flags.
		this.te_single_faecher(teID).put(faID, selected);
	}
	
	synchronized void te_single_set_klasse(int teID, int klID, boolean selected)
	{
		// Priority 1 and priority 2 exclude each other per class: setting one to true first sets
		// the other to false, while setting false leaves the other as is.
		if (selected && this.te_single_get_klasse2(teID, klID))
		{
			this.te_single_set_klasse2(teID, klID, false);
		}
		this.te_single_klassen(teID).put(klID, selected);
	}
	
	synchronized void te_single_set_klasse2(int teID, int klID, boolean selected)
	{
		if (selected && this.te_single_get_klasse(teID, klID))
		{
			this.te_single_set_klasse(teID, klID, false);
		}
		this.te_single_klassen2(teID).put(klID, selected);
	}
	
	synchronized boolean te_single_get_fach(int teID, int faID)
	{
		// Absent flags read as false and are stored as false.
		if (! this.te_single_faecher(teID).containsKey(faID))
		{
			this.te_single_faecher(teID).put(faID, false);
		}
		return this.te_single_faecher(teID).get(faID);
	}
	
	synchronized boolean te_single_get_klasse(int teID, int klID)
	{
		if (! this.te_single_klassen(teID).containsKey(klID))
		{
			this.te_single_klassen(teID).put(klID, false);
		}
		return this.te_single_klassen(teID).get(klID);
	}
	
	synchronized boolean te_single_get_klasse2(int teID, int klID)
	{
		if (! this.te_single_klassen2(teID).containsKey(klID))
		{
			this.te_single_klassen2(teID).put(klID, false);
		}
		return this.te_single_klassen2(teID).get(klID);
	}

	
	synchronized boolean[][] te_single_get_plan(int id)
	{
		// The plan is created lazily with Static.PLAN_ROWS by Static.PLAN_COLS cells, all false;
		// indexes outside that range throw ArrayIndexOutOfBoundsException.
		if (! this.te_single(id).containsKey("PLAN"))
		{
			this.te_single(id).put("PLAN", new boolean[Static.PLAN_ROWS][Static.PLAN_COLS]);
		}
		return (boolean[][]) this.te_single(id).get("PLAN");
	}
	
	synchronized boolean te_single_get_plan(int id, int r, int c)
	{
		final boolean[][] plan = this.te_single_get_plan(id);
		return plan[r][c];
	}
	synchronized void te_single_set_plan(int id, int r, int c, boolean value)
	{
		final boolean[][] plan = this.te_single_get_plan(id);
		// Writes into the stored array itself, so no put is needed and no revalidation follows.
		plan[r][c] = value;
	}
	
	synchronized void te_all_remove_fach(int faID)
	{
		for (int teID : te_all().keySet())
		{
			// Sets false for every participant, adding a false entry where none existed.
			te_single_set_fach(teID, faID, false);
		}
	}
	
	synchronized void te_all_remove_klasse(int klID)
	{
		for (int teID : te_all().keySet())
		{
			// Clears both priorities of the class for every participant; the class's
			// KLASSENFAECHER entry stays.
			te_single_set_klasse(teID, klID, false);
			te_single_set_klasse2(teID, klID, false);
		}
	}
	
	/**
	 * Legt einen neuen Bearbeitungsdatensatz mit einer noch nicht vergebenen ID an.
	 * @return
	 */
	synchronized D_BeA beA_create() throws IOException, UserException, InternalException
	{
		// Starts from the highest running ID and raises it past every stored result ID, so a new
		// job never shares an ID with a result: running {3} and results {1, 7} give 8, and both
		// empty give 1.
		int id = this.map_beA.isEmpty() ? 0 : this.map_beA.lastKey();
		for (int erID : this.erA_all().keySet())
		{
			id = Math.max(erID, id);
		}
		id++;
		// The job receives this Data instance.
		D_BeA be = new D_BeA(id, this);
		this.map_beA.put(id, be);
		miscRevalidateData();
		return be;
	}
	synchronized D_BeB beB_create() throws IOException, UserException, InternalException
	{
		// Same ID rule over map_beB and erB_all.
		int id = this.map_beB.isEmpty() ? 0 : this.map_beB.lastKey();
		for (int erID : this.erB_all().keySet())
		{
			id = Math.max(erID, id);
		}
		id++;
		D_BeB be = new D_BeB(id, this);
		this.map_beB.put(id, be);
		miscRevalidateData();
		return be;
	}
		
	/**
	 * Ein Bearbeitungsdatensatz muß als Ergebnis gemeldet werden.
	 * @param id
	 */
	synchronized void beA_finished(int id)
	{
		// Unknown or already finished IDs are ignored.
		if (! this.map_beA.containsKey(id))
		{
			return;
		}
		D_BeA be = this.map_beA.get(id);
		// The result is read before the job is removed and then stored in ERGEBNISSE under the
		// same ID, which beA_create keeps free of running IDs.
		String data = be.get_ergebnis();
		this.map_beA.remove(id);
		this.erA_all().put(id, data);
		miscRevalidateData();
	}
	synchronized void beB_finished(int id)
	{
		if (! this.map_beB.containsKey(id))
		{
			return;
		}
		D_BeB be = this.map_beB.get(id);
		String data = be.get_ergebnis();
		this.map_beB.remove(id);
		this.erB_all().put(id, data);
		miscRevalidateData();
	}
	
	/**
	 * Löscht einen Bearbeitungsdatensatz und beendet dessen Prozess
	 * @param id
	 */
	synchronized void beA_del(int id)
	{
		// The ID must belong to a running job; for an unknown ID remove returns null and the next
		// line throws NullPointerException.
		final D_BeA bea = this.map_beA.remove(id);
		this.map_beA.remove(bea.beA_id);
		if (bea.process != null)
		{
			// destroyForcibly stops the external process without waiting for it to exit.
			bea.process.destroyForcibly();
		}
		miscRevalidateData();
	}
	
	synchronized void beB_del(int id)
	{
		// Same precondition and process handling as beA_del, for B jobs.
		final D_BeB beb = this.map_beB.remove(id);
		this.map_beB.remove(beb.beB_id);
		if (beb.process != null)
		{
			beb.process.destroyForcibly();
		}
		miscRevalidateData();
	}


	synchronized HashMap<Integer, Object> erA_all()
	{
		if (! this.map.containsKey("ERGEBNISSE"))
		{
			this.map.put("ERGEBNISSE", new HashMap<Integer, Object>());
		}
		return (HashMap<Integer, Object>) this.map.get("ERGEBNISSE");
	}
	
	synchronized HashMap<Integer, Object> erB_all()
	{
		if (! this.map.containsKey("ERGEBNISSE_B"))
		{
			this.map.put("ERGEBNISSE_B", new HashMap<Integer, Object>());
		}
		return (HashMap<Integer, Object>) this.map.get("ERGEBNISSE_B");
	}

	synchronized void erA_del(D_ErA er)
	{
		final HashMap<Integer, Object> erMap = this.erA_all();
		
		// Removes only the stored result; running jobs are not affected.
		erMap.remove(er.id);
		miscRevalidateData();
	}
	
	synchronized void erB_del(D_ErB er)
	{
		final HashMap<Integer, Object> erMap = this.erB_all();
		
		erMap.remove(er.id);
		miscRevalidateData();
	}

	
	
	synchronized int co_get_schienen_a()
	{
		// The default of 3 is stored on first read, so it is saved with the file.
		if (! this.map.containsKey("SCHIENEN"))
		{
			this.map.put("SCHIENEN", 3);
		}
		return (Integer) this.map.get("SCHIENEN");
	}
	
	synchronized void co_set_schienen_a(int value)
	{
		// miscRevalidateData does not read these settings, so the setters skip it.
		this.map.put("SCHIENEN", value);
	}
	
	synchronized int co_get_schienen_b()
	{
		if (! this.map.containsKey("SCHIENEN_B"))
		{
			this.map.put("SCHIENEN_B", 3);
		}
		return (Integer) this.map.get("SCHIENEN_B");
	}
	
	synchronized void co_set_schienen_b(int value)
	{
		this.map.put("SCHIENEN_B", value);
	}
	
	
	synchronized int co_get_max_kollisionen_a()
	{
		// The collision limit for A defaults to 0.
		if (! this.map.containsKey("KOLLISIONEN"))
		{
			this.map.put("KOLLISIONEN", 0);
		}
		return (Integer) this.map.get("KOLLISIONEN");
	}
	
	synchronized void co_set_max_kollisionen_a(int value)
	{
		this.map.put("KOLLISIONEN", value);
	}
	
	synchronized int co_get_max_kollisionen_b()
	{
		if (! this.map.containsKey("KOLLISIONEN_B"))
		{
			this.map.put("KOLLISIONEN_B", 0);
		}
		return (Integer) this.map.get("KOLLISIONEN_B");
	}
	
	synchronized void co_set_max_kollisionen_b(int value)
	{
		this.map.put("KOLLISIONEN_B", value);
	}
	
	synchronized int co_get_max_kollisionen_b2()
	{
		// The B2 limit defaults to 99, unlike the other collision limits, which default to 0.
		if (! this.map.containsKey("KOLLISIONEN_B2"))
		{
			this.map.put("KOLLISIONEN_B2", 99);
		}
		return (Integer) this.map.get("KOLLISIONEN_B2");
	}
	
	synchronized void co_set_max_kollisionen_b2(int value)
	{
		this.map.put("KOLLISIONEN_B2", value);
	}
		
	
	synchronized int co_get_min_teilnehmer_last1_a()
	{
		// Defaults to 0; its setter is co_set_min_teilnehmer_nicht_in_letzter_a, which writes the
		// same key.
		if (! this.map.containsKey("MIN_TEILNEHMER_LAST1"))
		{
			this.map.put("MIN_TEILNEHMER_LAST1", 0);
		}
		return (Integer) this.map.get("MIN_TEILNEHMER_LAST1");
	}
	
	synchronized int co_get_min_teilnehmer_last1_b()
	{
		// Defaults to 0; written by co_set_min_teilnehmer_nicht_in_letzter_b.
		if (! this.map.containsKey("MIN_TEILNEHMER_LAST1_B"))
		{
			this.map.put("MIN_TEILNEHMER_LAST1_B", 0);
		}
		return (Integer) this.map.get("MIN_TEILNEHMER_LAST1_B");
	}
	
	synchronized void co_set_min_teilnehmer_nicht_in_letzter_a(int value)
	{
		this.map.put("MIN_TEILNEHMER_LAST1", value);
	}
	
	synchronized void co_set_min_teilnehmer_nicht_in_letzter_b(int value)
	{
		this.map.put("MIN_TEILNEHMER_LAST1_B", value);
	}
	
	
	synchronized int co_get_min_teilnehmer_last2_a()
	{
		// Both LAST2 values default to 0 and pair with the co_set_min_teilnehmer_last2_* setters.
		if (! this.map.containsKey("MIN_TEILNEHMER_LAST2"))
		{
			this.map.put("MIN_TEILNEHMER_LAST2", 0);
		}
		return (Integer) this.map.get("MIN_TEILNEHMER_LAST2");
	}
	
	synchronized int co_get_min_teilnehmer_last2_b()
	{
		if (! this.map.containsKey("MIN_TEILNEHMER_LAST2_B"))
		{
			this.map.put("MIN_TEILNEHMER_LAST2_B", 0);
		}
		return (Integer) this.map.get("MIN_TEILNEHMER_LAST2_B");
	}
	
	synchronized void co_set_min_teilnehmer_last2_a(int value)
	{
		this.map.put("MIN_TEILNEHMER_LAST2", value);
	}
	
	synchronized void co_set_min_teilnehmer_last2_b(int value)
	{
		this.map.put("MIN_TEILNEHMER_LAST2_B", value);
	}
	
	
	synchronized String co_get_regeln_b()
	{
		// Rule text for B, empty by default.
		if (! this.map.containsKey("REGELN_B"))
		{
			this.map.put("REGELN_B", "");
		}
		return (String) this.map.get("REGELN_B");
	}
	
	synchronized void co_set_regeln_b(String value)
	{
		this.map.put("REGELN_B", value);
	}
	
	
	
	
	/**
	 * Alle Klassen
	 * @return
	 */
	synchronized HashMap<Integer, Object> kl_all()
	{
		if (! this.map.containsKey("KLASSEN"))
		{
			this.map.put("KLASSEN", new HashMap<Integer, Object>());
		}
		return (HashMap<Integer, Object>) this.map.get("KLASSEN");
	}
	
	/**
	 * Returns null for an unknown ID, and kl_single_get_kuerzel then throws NullPointerException.
	 */
	synchronized HashMap<String, Object> kl_single(int id) { return (HashMap<String, Object>) kl_all().get(id); }
	synchronized String kl_single_get_kuerzel(int id) { return (String) kl_single(id).get("KÜRZEL"); }
		
	int kl_single_get_jahrgang(int klID)
	{
		final String kuerzel = this.kl_single_get_kuerzel(klID);
		
		// zweistellige Jahrgänge zuerst, da sie sonst als "1" erkannt werden
		if (kuerzel.startsWith("10")) { return 10; }
		if (kuerzel.startsWith("11")) { return 11; }
		if (kuerzel.startsWith("12")) { return 12; }
		if (kuerzel.startsWith("13")) { return 13; }
		
		// One-digit grades match with or without a leading zero: "05C" gives 5 and "1A" gives 1,
		// while "14X" also gives 1 and "A1" falls through to 0, since only prefixes are checked.
		if (kuerzel.startsWith("1") || kuerzel.startsWith("01")) { return 1; }
		if (kuerzel.startsWith("2") || kuerzel.startsWith("02")) { return 2; }
		if (kuerzel.startsWith("3") || kuerzel.startsWith("03")) { return 3; }
		if (kuerzel.startsWith("4") || kuerzel.startsWith("04")) { return 4; }
		if (kuerzel.startsWith("5") || kuerzel.startsWith("05")) { return 5; }
		if (kuerzel.startsWith("6") || kuerzel.startsWith("06")) { return 6; }
		if (kuerzel.startsWith("7") || kuerzel.startsWith("07")) { return 7; }
		if (kuerzel.startsWith("8") || kuerzel.startsWith("08")) { return 8; }
		if (kuerzel.startsWith("9") || kuerzel.startsWith("09")) { return 9; }
		
		return 0;
	}
	
	
	synchronized void kl_single_set_kuerzel(int id, String newKuerzel) { kl_single(id).put("KÜRZEL", newKuerzel); miscRevalidateData(); }
	
	
	/**
	 * Gibt es schon eine Klasse mit Kürzel klKuerzel ?
	 * @param klKuerzel
	 * @return
	 */
	synchronized boolean kl_exists(String klKuerzel)
	{
		// Exact, case-sensitive comparison, as in fa_exists.
		HashMap<Integer, Object> klMap = this.kl_all();
		for (int id : klMap.keySet())
		{
			if (this.kl_single_get_kuerzel(id).equals(klKuerzel))
			{
				return true;
			}
		}
		return false;
	}
	
	
	synchronized D_Kl kl_get_from_array(int id) throws InternalException
	{
		for (int i=0; i<this.kl_Array.length; i++)
		{
			if (this.kl_Array[i].id == id)
			{
				return this.kl_Array[i];
			}
		}
		throw new InternalException("Die Klasse mit ID '"+id+"' konnte in 'klArray' nicht gefunden werden!");
	}
	
	synchronized D_Kl kl_create(String klKuerzel) throws UserException, InternalException
	{
		// Uses the same checks and max-plus-one ID rule as fa_create; kl_single_set_kuerzel
		// revalidates, so the new class is in kl_Array before kl_get_from_array runs.
		if (klKuerzel.trim().isEmpty())
    	{
    		throw new UserException("Ungültiger Name für eine Klasse!");
    	}
		
		if (this.kl_exists(klKuerzel))
    	{
    		throw new UserException("Die Klasse '" + klKuerzel + "' gibt es bereits!");
    	}
		
		// 1. ID für neues Objekt finden!
		int id = 0;
		HashMap<Integer, Object> klMap = this.kl_all();
		for (int idOld : klMap.keySet())
		{
			id = Math.max(id, idOld);
		}
		id++;
		
		// 2. Objekt erzeugen
		klMap.put(id, new HashMap<String ,Object>());
		this.kl_single_set_kuerzel(id, klKuerzel);
		
		miscRevalidateData();
		
		return this.kl_get_from_array(id);
	}
	
	private synchronized D_Kl kl_create_or_get(String klKuerzel) throws UserException, InternalException
	{
		// Called by misc_import_add_kurse; a blank short name makes kl_create throw UserException.
		for (D_Kl kl : kl_Array)
		{
			if (kl.kuerzel.equals(klKuerzel))
			{
				return kl;
			}
		}
		
		return this.kl_create(klKuerzel);
	}
	
	
	synchronized void kl_del(D_Kl kl)
	{
		final HashMap<Integer, Object> klMap = this.kl_all();
		// Removes the class and clears both priority flags for it at every participant.
		klMap.remove(kl.id);
		this.te_all_remove_klasse(kl.id);
		miscRevalidateData();
	}
	
	synchronized void kl_del(int klID)
	{
		final HashMap<Integer, Object> klMap = this.kl_all();
		klMap.remove(klID);
		this.te_all_remove_klasse(klID);
		miscRevalidateData();
	}
	
	
	synchronized void  kl_merge(LinkedList<Integer> list) throws UserException, InternalException
	{
		// Neuen Datensatz anlegen...
		String klKuerzel = "";
		for (int klID : list)
		{
			// Joins short names with "|" as fa_merge does: classes 5A and 5B give "5A|5B", and an
			// existing class of that name makes kl_create throw before anything changes.
			klKuerzel = klKuerzel + (klKuerzel.isEmpty() ? "" : "|") + this.kl_single_get_kuerzel(klID);
		}
		D_Kl klNeu = this.kl_create(klKuerzel);
		
		// Teilnehmer umhängen...
		for (int teID : this.te_all().keySet())
		{
			for (int klID : list)
			{
				// Because setting priority 1 clears priority 2, a priority-1 hit on a later old
				// class overrides a priority-2 move made earlier in this loop.
				if (te_single_get_klasse(teID, klID))
				{
					te_single_set_klasse(teID, klNeu.id, true);
				}
				// Priority 2 is moved too, unless priority 1 already stands for the new class.
				else if (te_single_get_klasse2(teID, klID) && ! te_single_get_klasse(teID, klNeu.id))
				{
					te_single_set_klasse2(teID, klNeu.id, true);
				}
			}			
		}
		
		// Old classes are deleted last, which clears their flags; their KLASSENFAECHER strings are
		// not carried over to the new class.
		for (int klID : list)
		{
			this.kl_del(klID);
		}
	}
	
	


	/** Unterklassen und ListModels ******************************************************************************************************************************************/
	
	class FaListModel extends DefaultListModel<D_Fa>
	{
		/**
		 * Size and elements come from fa_Array through the outer instance, not from
		 * DefaultListModel's own storage.
		 */
		@Override public int getSize() { return Data.this.fa_Array.length; }
		@Override public D_Fa getElementAt(int index) { return Data.this.fa_Array[index]; }
	}
	
	class KlListModel extends DefaultListModel<D_Kl>
	{
		@Override public int getSize() { return Data.this.kl_Array.length; }
		@Override public D_Kl getElementAt(int index) { return Data.this.kl_Array[index]; }
	}
		
	class TeListModel extends DefaultListModel<D_Te>
	{
		@Override public int getSize() { return Data.this.te_Array.length; }
		@Override public D_Te getElementAt(int index) { return Data.this.te_Array[index]; }
	}
	
	class BeAListModel extends DefaultListModel<D_BeA>
	{
		/**
		 * Job rows appear in ascending ID order, as copied by miscRevalidateData.
		 */
		@Override public int getSize() { return Data.this.beA_array.length; }
		@Override public D_BeA getElementAt(int index) { return Data.this.beA_array[index]; }
	}
	
	class ErAListModel extends DefaultListModel<D_ErA>
	{
		@Override public int getSize(){ return Data.this.erA_array.length; }
		@Override public D_ErA getElementAt(int index){ return Data.this.erA_array[index]; }
	}
	
	class BeBListModel extends DefaultListModel<D_BeB>
	{
		@Override public int getSize() { return Data.this.beB_array.length; }
		@Override public D_BeB getElementAt(int index) { return Data.this.beB_array[index]; }
	}
	
	class ErBListModel extends DefaultListModel<D_ErB>
	{
		@Override public int getSize(){ return Data.this.erB_array.length; }
		@Override public D_ErB getElementAt(int index){ return Data.this.erB_array[index]; }
	}
}
