# Unpacks each AAR's classes and makes its library's R class.
set -e
cd target
for a in aar/*.aar; do
  d=x/$(basename "$a" .aar)
  mkdir -p "$d"
  unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d classes
  sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" > "$d/pkg"
  sort -s -k2,2 "$d/R.txt" > "$d/R.s"
done
awk 'function end() { if (o) { print "}}" > o; close(o) } }
FNR == 1 { end(); d = FILENAME; sub(/\/R\.s$/, "", d); getline p < (d "/pkg"); o = d "/R.java"; t = ""
  printf "package %s; public final class R {", p > o }
$2 != t { if (t) printf "}" > o; t = $2; printf " public static final class %s {", t > o }
{ v = $4; if ($1 == "int[]") { v = $0; sub(/^[^{]*/, "", v) }
  else if (t != "styleable") { k = t " " $3; if (!(k in id)) id[k] = sprintf("0x7f%06x", ++n); v = id[k] }
  printf " public static %s %s = %s;", $1, $3, v > o }
END { end() }' x/*/R.s
javac -nowarn -d classes x/*/R.java
