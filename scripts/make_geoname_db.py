#!/usr/bin/env python3
"""Writes src/main/assets/databases/geoname.jet, the place-name database that GeoNameDatabase opens
(through SQLiteAssetHelper): table Geoname(City, Latitude, Longitude, Country, Population), with a
small set of real places (city, degrees north, degrees east, ISO country code, population).

usage: make_geoname_db.py [project dir]
"""
import os
import sqlite3
import sys

PLACES = [
    ("London", 51.5074, -0.1278, "GB", 8982000),
    ("Manchester", 53.4808, -2.2426, "GB", 553230),
    ("Birmingham", 52.4862, -1.8904, "GB", 1141816),
    ("Edinburgh", 55.9533, -3.1883, "GB", 482005),
    ("Dublin", 53.3498, -6.2603, "IE", 544107),
    ("Paris", 48.8566, 2.3522, "FR", 2148000),
    ("Lyon", 45.7640, 4.8357, "FR", 513275),
    ("Marseille", 43.2965, 5.3698, "FR", 861635),
    ("Brussels", 50.8503, 4.3517, "BE", 1208542),
    ("Amsterdam", 52.3676, 4.9041, "NL", 872680),
    ("Berlin", 52.5200, 13.4050, "DE", 3645000),
    ("Munich", 48.1351, 11.5820, "DE", 1472000),
    ("Frankfurt", 50.1109, 8.6821, "DE", 753056),
    ("Madrid", 40.4168, -3.7038, "ES", 3223000),
    ("Barcelona", 41.3851, 2.1734, "ES", 1620000),
    ("Lisbon", 38.7223, -9.1393, "PT", 504718),
    ("Rome", 41.9028, 12.4964, "IT", 2873000),
    ("Milan", 45.4642, 9.1900, "IT", 1352000),
    ("Vienna", 48.2082, 16.3738, "AT", 1897000),
    ("Zurich", 47.3769, 8.5417, "CH", 402762),
    ("Oslo", 59.9139, 10.7522, "NO", 697010),
    ("Stockholm", 59.3293, 18.0686, "SE", 975904),
    ("Helsinki", 60.1699, 24.9384, "FI", 656229),
    ("Reykjavik", 64.1466, -21.9426, "IS", 131136),
    ("Warsaw", 52.2297, 21.0122, "PL", 1790658),
    ("Athens", 37.9838, 23.7275, "GR", 664046),
    ("Istanbul", 41.0082, 28.9784, "TR", 15460000),
    ("Moscow", 55.7558, 37.6173, "RU", 12506000),
    ("Cairo", 30.0444, 31.2357, "EG", 9540000),
    ("Lagos", 6.5244, 3.3792, "NG", 14862000),
    ("Nairobi", -1.2921, 36.8219, "KE", 4397073),
    ("Johannesburg", -26.2041, 28.0473, "ZA", 5635127),
    ("Cape Town", -33.9249, 18.4241, "ZA", 4618000),
    ("Dubai", 25.2048, 55.2708, "AE", 3331000),
    ("Mumbai", 19.0760, 72.8777, "IN", 12442373),
    ("Delhi", 28.7041, 77.1025, "IN", 16787941),
    ("Singapore", 1.3521, 103.8198, "SG", 5686000),
    ("Bangkok", 13.7563, 100.5018, "TH", 10539000),
    ("Hong Kong", 22.3193, 114.1694, "HK", 7482500),
    ("Beijing", 39.9042, 116.4074, "CN", 21540000),
    ("Shanghai", 31.2304, 121.4737, "CN", 24870000),
    ("Tokyo", 35.6762, 139.6503, "JP", 13960000),
    ("Seoul", 37.5665, 126.9780, "KR", 9776000),
    ("Sydney", -33.8688, 151.2093, "AU", 5312000),
    ("Melbourne", -37.8136, 144.9631, "AU", 5078000),
    ("Auckland", -36.8485, 174.7633, "NZ", 1657000),
    ("Wellington", -41.2866, 174.7756, "NZ", 215400),
    ("Suva", -18.1248, 178.4501, "FJ", 93970),
    ("Nuku'alofa", -21.1394, -175.2049, "TO", 27600),
    ("Apia", -13.8507, -171.7514, "WS", 37708),
    ("Anadyr", 64.7337, 177.5089, "RU", 13045),
    ("Honolulu", 21.3069, -157.8583, "US", 350964),
    ("Anchorage", 61.2181, -149.9003, "US", 291247),
    ("Los Angeles", 34.0522, -118.2437, "US", 3979576),
    ("San Francisco", 37.7749, -122.4194, "US", 881549),
    ("Seattle", 47.6062, -122.3321, "US", 753675),
    ("Denver", 39.7392, -104.9903, "US", 727211),
    ("Chicago", 41.8781, -87.6298, "US", 2693976),
    ("Houston", 29.7604, -95.3698, "US", 2320268),
    ("New York", 40.7128, -74.0060, "US", 8336817),
    ("Washington", 38.9072, -77.0369, "US", 705749),
    ("Miami", 25.7617, -80.1918, "US", 467963),
    ("Toronto", 43.6532, -79.3832, "CA", 2731571),
    ("Montreal", 45.5017, -73.5673, "CA", 1780000),
    ("Vancouver", 49.2827, -123.1207, "CA", 675218),
    ("Calgary", 51.0447, -114.0719, "CA", 1336000),
    ("Mexico City", 19.4326, -99.1332, "MX", 9209944),
    ("Bogota", 4.7110, -74.0721, "CO", 7412566),
    ("Lima", -12.0464, -77.0428, "PE", 9751000),
    ("Santiago", -33.4489, -70.6693, "CL", 6269000),
    ("Buenos Aires", -34.6037, -58.3816, "AR", 2891000),
    ("Sao Paulo", -23.5505, -46.6333, "BR", 12330000),
    ("Rio de Janeiro", -22.9068, -43.1729, "BR", 6748000),
]


def main():
    base = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), "..")
    path = os.path.join(base, "src", "main", "assets", "databases", "geoname.jet")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.execute("CREATE TABLE Geoname (City TEXT, Latitude REAL, Longitude REAL, Country TEXT, Population INTEGER)")
    db.executemany("INSERT INTO Geoname VALUES (?, ?, ?, ?, ?)", PLACES)
    db.commit()
    db.close()


if __name__ == "__main__":
    main()
