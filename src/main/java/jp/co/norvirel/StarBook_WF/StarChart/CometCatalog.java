/*
 * Keeps a list of comet orbital elements and moves it between three forms: a simple CSV text, a
 * sectioned import file, and two built-in entries. mergeFile reads the rows after a
 * STARBOOKCOMETFILE marker and turns year, month and day plus degree angles into the day number
 * and radians stored in CometElements, then returns the whole list through toCsv. loadCsv reads
 * that CSV back with no unit conversion. The shared date string gates merging: a file whose Date
 * row is not later than the stored date stops the merge.
 */
package jp.co.norvirel.StarBook_WF.StarChart;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public abstract class CometCatalog {
    public String date = "";
    /**
     * Holds CometElements objects in a raw List, so every read casts; toCsv, loadCsv and mergeFile
     * all work on this one list.
     */
    public List comets = new ArrayList();
    public List removedComets = new ArrayList();

    /**
     * Returns an int-valued day count. For example, toJulianDay(2018, 9, 0) = 737074 + 5 - 20 +
     * 214 - 678912 + 0 = 58361.
     */
    public static long toJulianDay(int year, int month, int day) {
        // January and February count as months 13 and 14 of the previous year, so the leap day
        // falls at the end of the counted year and the 30.59-day month term stays linear.
        if (month <= 2) {
            month += 12;
            year--;
        }
        return (int) (year * 365.25) + year / 400 - year / 100 + (int) ((month - 2) * 30.59) - 678912 + day;
    }

    // Compares two "yyyy/mm/dd" dates; a malformed second date counts as 2050/1/1
    public final boolean isDateBefore(String first, String second) {
        String[] firstParts = first.split("/", 0);
        int firstYear;
        int firstMonth;
        int firstDay;
        // A malformed first date, such as the initial empty date, becomes 0/0/0 and so is before
        // any well-formed second date; a non-numeric part throws NumberFormatException from
        // parseInt.
        if (firstParts.length == 3) {
            firstYear = Integer.parseInt(firstParts[0]);
            firstMonth = Integer.parseInt(firstParts[1]);
            firstDay = Integer.parseInt(firstParts[2]);
        } else {
            firstYear = 0;
            firstMonth = 0;
            firstDay = 0;
        }

        String[] secondParts = second.split("/", 0);
        int secondYear;
        int secondMonth;
        int secondDay;
        if (secondParts.length == 3) {
            secondYear = Integer.parseInt(secondParts[0]);
            secondMonth = Integer.parseInt(secondParts[1]);
            secondDay = Integer.parseInt(secondParts[2]);
        } else {
            secondYear = 2050;
            secondMonth = 1;
            secondDay = 1;
        }

        // The comparison is strict, so equal dates such as "2018/9/10" and "2018/9/10" return
        // false.
        return firstYear < secondYear
                || firstYear == secondYear && (firstMonth < secondMonth || firstMonth == secondMonth && firstDay < secondDay);
    }

    public Boolean hasComets() {
        return this.comets.size() > 0;
    }

    /**
     * Writes the same eleven-column order that loadCsv reads, with angles left in radians as
     * stored. An empty date writes "Date,", which split drops to one field, so loadCsv does not
     * restore it.
     */
    public String toCsv() {
        String csv = "Date," + this.date + "\n";

        for (int index = 0; index < this.comets.size(); ++index) {
            CometElements comet = (CometElements) this.comets.get(index);
            String line;
            // An entry with an empty name, as the no-argument constructor leaves it, becomes a
            // blank line; loadCsv skips it because it splits to one field.
            if (comet.name.equals("")) {
                line = "";
            } else {
                line = comet.cometId + "," + comet.name + "," + comet.altName + "," + Double.toString(comet.epochJd) + "," + Double.toString(comet.ascendingNode) + "," + Double.toString(comet.argPerihelion) + "," + Double.toString(comet.inclination) + "," + Double.toString(comet.perihelionDistance) + "," + Double.toString(comet.eccentricity) + "," + comet.enabled + "," + comet.pinned;
            }

            csv = csv + line + "\n";
        }

        return csv;
    }

    /**
     * Appends to the current list without clearing it, so loading twice duplicates every entry.
     */
    public void loadCsv(String csv) {
        String[] lines = csv.split("\n", 0);

        for (int index = 0; index < lines.length; ++index) {
            String[] fields = lines[index].split(",", 0);
            if (fields.length == 2) {
                if (fields[0].equals("Date")) {
                    this.date = fields[1];
                }
            } else if (fields.length >= 9) {
                try {
                    CometElements comet = new CometElements();
                    comet.cometId = fields[0];
                    comet.name = fields[1];
                    comet.altName = fields[2];
                    comet.epochJd = Double.parseDouble(fields[3]);
                    comet.ascendingNode = Double.parseDouble(fields[4]);
                    comet.argPerihelion = Double.parseDouble(fields[5]);
                    comet.inclination = Double.parseDouble(fields[6]);
                    comet.perihelionDistance = Double.parseDouble(fields[7]);
                    comet.eccentricity = Double.parseDouble(fields[8]);
                    comet.enabled = false;
                    comet.pinned = false;
                    if (fields.length >= 10) {
                        comet.enabled = Boolean.parseBoolean(fields[9]);
                        if (fields.length >= 11) {
                            comet.pinned = Boolean.parseBoolean(fields[10]);
                        }
                    }

                    // Adds a shallow clone, which shares its Calendar references with the
                    // discarded temporary.
                    this.comets.add((CometElements) comet.clone());
                } catch (Exception e) {
                }
            }
        }

        Log.d("Moon", "彗星数:" + this.comets.size() + " ---------------------------------");
    }

    /**
     * Returns the full catalog as CSV when the text held a comet section and no Date row stopped
     * it, and the empty string otherwise; a null text returns at once.
     */
    public String mergeFile(String text, String fileName) {
        String result = "";
        if (text == null) {
            return result;
        }

        String[] lines = text.split("\n", 0);
        // Lines before the STARBOOKCOMETFILE marker are skipped, so a text without it changes
        // nothing and returns the empty string.
        boolean inCometFile = false;

        for (int lineIndex = 0; lineIndex < lines.length; ++lineIndex) {
            if (!inCometFile) {
                if (lines[lineIndex].equals("STARBOOKCOMETFILE")) {
                    inCometFile = true;
                }
                continue;
            }

            if (lines[lineIndex].equals("STARBOOKSATELLITEFILE") || lines[lineIndex].equals("STARBOOKCOORDFILE")) {
                break;
            }

            String[] fields = lines[lineIndex].split(",", 0);
            if (fields.length == 2) {
                if (fields[0].equals("Date")) {
                    // Files that are not newer than the current data are not merged
                    if (!this.isDateBefore(this.date, fields[1].trim())) {
                        // Rows already merged before this Date row stay in the list; only the CSV
                        // result is withheld.
                        return result;
                    }
                    this.date = fields[1].trim();
                }
            } else if (fields.length >= 14) {
                try {
                    int number = Integer.parseInt(fields[0]);
                    // Only rows numbered 1 to 10 are taken; a non-numeric number throws and the
                    // catch skips the row.
                    if (number >= 1 && number <= 10) {
                        CometElements comet = new CometElements();
                        comet.cometId = fields[1];
                        comet.name = fields[2];
                        int year = Integer.parseInt(fields[3]);
                        int month = Integer.parseInt(fields[4]);
                        double day = Double.parseDouble(fields[5]);
                        // Day 0 of the month plus the fractional day gives the epoch, e.g.
                        // 2018/9/10.2785 gives 58361 + 10.2785 = 58371.2785.
                        comet.epochJd = (double) toJulianDay(year, month, 0) + day;
                        // The file's column order is node (6), perihelion distance (7),
                        // inclination (8), argument of perihelion (9), eccentricity (10); the
                        // three angles are converted from degrees to radians.
                        comet.ascendingNode = Math.toRadians(Double.parseDouble(fields[6]));
                        comet.argPerihelion = Math.toRadians(Double.parseDouble(fields[9]));
                        comet.inclination = Math.toRadians(Double.parseDouble(fields[8]));
                        comet.perihelionDistance = Double.parseDouble(fields[7]);
                        comet.eccentricity = Double.parseDouble(fields[10]);
                        // A blank alternate name falls back to the main name.
                        if (fields[11].equals("")) {
                            comet.altName = fields[2];
                        } else {
                            comet.altName = fields[11];
                        }

                        // Replace an existing entry with the same id unless it is both enabled and pinned
                        boolean replaced = false;
                        for (int index = 0; index < this.comets.size(); ++index) {
                            CometElements existing = (CometElements) this.comets.get(index);
                            // Only the first match is replaced, and the new entry has enabled and
                            // pinned false. If the only match is enabled and pinned, the new entry
                            // is appended, so two entries share that id.
                            if ((!existing.enabled || !existing.pinned) && existing.cometId.equals(comet.cometId)) {
                                this.comets.set(index, comet);
                                replaced = true;
                                break;
                            }
                        }
                        if (!replaced) {
                            this.comets.add(comet);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }

        if (inCometFile) {
            result = this.toCsv();
        }

        return result;
    }

    /**
     * Replaces the whole list with two fixed comets and empties removedComets; the constructor
     * used converts their degrees and dates just as mergeFile does.
     */
    public void addDefaultComets() {
        if (this.comets.size() > 0) {
            this.comets.clear();
        }

        this.comets.add(new CometElements(2018, 9, 10.2785D, 172.8628D, 195.3933D, 31.9977D, 1.012782D, 0.710476D, "21P", "Giacobini.", "", false, false));
        this.comets.add(new CometElements(2018, 12, 12.9353D, 356.3306D, 82.1658D, 11.7454D, 1.055361D, 0.658527D, "46P", "Wirtanen", "", false, false));
        if (this.removedComets.size() > 0) {
            this.removedComets.clear();
        }

    }

    public static class CometElements implements Cloneable {
        public Calendar endCalendar;
        public boolean enabled;
        public double perihelionJd;
        public double periodDays;
        public boolean pinned;
        public Calendar startCalendar;
        public ChartState.SkyCoord style;
        public double ascendingNode;
        public double argPerihelion;
        public String cometId;
        public String name;
        public double inclination;
        public double perihelionDistance;
        public double epochJd;
        public String altName;
        public double eccentricity;
        public double absMagnitude;
        public double slopeParam;

        /**
         * Object.clone copies references, so the clone shares startCalendar, endCalendar and style
         * with its source.
         */
        @Override
        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                throw new InternalError(e.toString());
            }
        }

        /**
         * Sets only the calendars and an empty name; the other strings stay null until a loader
         * fills them.
         */
        public CometElements() {
            this.startCalendar = Calendar.getInstance();
            this.endCalendar = Calendar.getInstance();
            this.name = "";
        }

        public CometElements(int year, int month, double day, double ascendingNode, double argPerihelion, double inclination, double perihelionDistance, double eccentricity, String cometId, String name, String altName, boolean enabled, boolean pinned) {
            this.startCalendar = Calendar.getInstance();
            this.endCalendar = Calendar.getInstance();
            this.epochJd = toJulianDay(year, month, 0) + day;
            this.ascendingNode = Math.toRadians(ascendingNode);
            this.argPerihelion = Math.toRadians(argPerihelion);
            this.inclination = Math.toRadians(inclination);
            this.perihelionDistance = perihelionDistance;
            this.eccentricity = eccentricity;
            this.cometId = cometId;
            this.name = name;
            this.altName = altName;
            this.enabled = enabled;
            this.pinned = pinned;
        }

        /**
         * Makes fresh calendars rather than sharing them. perihelionJd, periodDays, style,
         * absMagnitude and slopeParam are not copied and keep their default values.
         */
        public CometElements(CometElements other) {
            this.startCalendar = Calendar.getInstance();
            this.endCalendar = Calendar.getInstance();
            this.epochJd = other.epochJd;
            this.ascendingNode = other.ascendingNode;
            this.argPerihelion = other.argPerihelion;
            this.inclination = other.inclination;
            this.perihelionDistance = other.perihelionDistance;
            this.eccentricity = other.eccentricity;
            this.cometId = other.cometId;
            this.name = other.name;
            this.altName = other.altName;
            this.enabled = other.enabled;
            this.pinned = other.pinned;
        }
    }
}
