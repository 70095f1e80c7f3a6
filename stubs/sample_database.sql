-- The stand-in server's sample database (stubs/server.py builds the SQLite package from it).
-- It holds the tables and columns that ObjectsDatabaseHelper and the model classes read.
-- Each statement ends with ';' at a line end, and no line inside a string ends with ';'.

CREATE TABLE floors (id INTEGER PRIMARY KEY, key TEXT, sorter INTEGER);
INSERT INTO floors VALUES (1, '1', 1), (2, '2', 2);

CREATE TABLE plan_objects (id INTEGER PRIMARY KEY, kind TEXT, floor_id INTEGER, sorter INTEGER, svg TEXT,
  x INTEGER, y INTEGER, width INTEGER, height INTEGER, color TEXT, stroke_color TEXT, stroke_width REAL,
  layout TEXT, rotation_mode TEXT, room_number INTEGER, view_mode TEXT, data TEXT);
INSERT INTO plan_objects VALUES
  (1, 'floor', 1, 0, 'M0 0 H600 V400 H0 Z', 0, 0, 600, 400, 'ECF0F1', 'none', 0, '', NULL, 0, NULL, NULL),
  (2, 'floor', 2, 0, 'M0 0 H600 V400 H0 Z', 0, 0, 600, 400, 'ECF0F1', 'none', 0, '', NULL, 0, NULL, NULL),
  (10, 'location', 1, 1, 'M0 0 L160 0 L160 100 L0 100 Z', 20, 20, 160, 100, '3498DB', '2C3E50', 2, '', NULL, 0, NULL, NULL),
  (11, 'location', 1, 2, 'm0 0 h160 v100 h-160 z', 220, 20, 160, 100, 'E67E22', 'none', 0, '10,70,140,30,0', NULL, 0, NULL, NULL),
  (12, 'location', 1, 3, 'M0 0 H160 V100 H0 Z', 420, 20, 160, 100, '95A5A6', 'none', 0, '', NULL, 0, NULL, NULL),
  (13, 'location', 1, 4, 'M0 0 H80 V100 H0 Z', 20, 280, 80, 100, 'BDC3C7', 'none', 0, '', NULL, 0, NULL, NULL),
  (14, 'location', 1, 5, 'M0,0 L80,40 L160,0 L160,100 C120,110 40,110 0,100 Z', 220, 280, 160, 100, '27AE60', 'none', 0, '', NULL, 0, NULL, NULL),
  (20, 'location', 2, 1, 'M0 0 H160 V100 H0 Z', 20, 20, 160, 100, '9B59B6', 'none', 0, '', NULL, 0, NULL, NULL),
  (21, 'location', 2, 2, 'M0 0 H160 V100 H0 Z', 220, 20, 160, 100, '1ABC9C', 'none', 0, '', NULL, 0, NULL, NULL),
  (23, 'location', 2, 3, 'M0 0 H80 V100 H0 Z', 20, 280, 80, 100, 'BDC3C7', 'none', 0, '', NULL, 0, NULL, NULL);

CREATE TABLE images (id INTEGER PRIMARY KEY, svg TEXT);
INSERT INTO images VALUES (1, '<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 40 40"><rect x="5" y="5" width="30" height="30" fill="#2C3E50"/></svg>');

CREATE TABLE plan_objects_images (plan_object_id INTEGER, image_id INTEGER, padding_x INTEGER, padding_y INTEGER,
  scale REAL, rotation INTEGER);
INSERT INTO plan_objects_images VALUES (13, 1, 20, 30, 1, 0), (23, 1, 20, 30, 1, 0);

CREATE TABLE navigation_objects (id INTEGER PRIMARY KEY, name TEXT, keywords TEXT, desc TEXT, desc_short TEXT,
  label TEXT, sorter INTEGER, additional_fields TEXT);
INSERT INTO navigation_objects VALUES
  (101, 'Alpha Shoes', 'alpha shoes boots', 'Shoes and boots for the whole family.' || char(10) || 'Fitting service on request.', 'Shoes and boots', 'A', 1, ''),
  (102, 'Beta Cafe', 'beta cafe coffee', 'Coffee, tea and pastries.', 'Coffee and pastries', 'B', 2, ''),
  (103, 'Delta Electronics', 'delta electronics phones', 'Phones, laptops and accessories.', 'Phones and laptops', 'D', 3, ''),
  (104, 'Epsilon Pharmacy', 'epsilon pharmacy', 'Medicines and health care goods.', 'Medicines', 'E', 4, ''),
  (105, 'Lift', 'lift elevator', 'Lift between the floors.', 'Lift', 'L', 5, ''),
  (106, 'Gamma Books', 'gamma books', 'Books, maps and stationery.', 'Books', 'G', 6, '');

CREATE TABLE navigation_objects_plan_objects (navigation_object_id INTEGER, plan_object_id INTEGER);
INSERT INTO navigation_objects_plan_objects VALUES (101, 10), (102, 11), (105, 13), (106, 14), (103, 20), (104, 21), (105, 23);

CREATE TABLE sections (id INTEGER PRIMARY KEY, parent_id INTEGER, sectionable_type TEXT, name TEXT, priority INTEGER);
INSERT INTO sections VALUES
  (14, 0, 'NavigationObject', 'Goods', 10),
  (19, 0, 'NavigationObject', 'Services', 5),
  (30, 14, 'NavigationObject', 'Shoes', 3),
  (31, 14, 'NavigationObject', 'Electronics', 2),
  (32, 14, 'NavigationObject', 'Books and leisure', 1),
  (33, 32, 'NavigationObject', 'Books', 0),
  (40, 19, 'NavigationObject', 'Cafes', 2),
  (41, 19, 'NavigationObject', 'Pharmacies', 1),
  (50, 0, 'Banner', 'Afisha', 0);

CREATE TABLE section_links (section_id INTEGER, sectionable_type TEXT, sectionable_id INTEGER);
INSERT INTO section_links VALUES
  (30, 'NavigationObject', 101), (31, 'NavigationObject', 103), (33, 'NavigationObject', 106),
  (40, 'NavigationObject', 102), (41, 'NavigationObject', 104), (50, 'Banner', 1);

CREATE TABLE Banners (id INTEGER PRIMARY KEY, name TEXT);
INSERT INTO Banners VALUES (1, 'Opening week');

CREATE TABLE stocks (id INTEGER PRIMARY KEY, navigation_object_id INTEGER, name TEXT, start INTEGER, end INTEGER,
  desc TEXT, desc_short TEXT, show_title_in_list INTEGER, priority INTEGER);
INSERT INTO stocks VALUES
  (1, 101, 'Autumn sale', 1700000000, 4102444800, 'Thirty percent off autumn boots.', 'Thirty percent off', 1, 1),
  (2, 102, 'Summer coffee', 1500000000, 1600000000, 'Iced coffee at half price.', 'Half price iced coffee', 1, 2);

CREATE TABLE media (id INTEGER PRIMARY KEY, url TEXT);
INSERT INTO media VALUES
  (1, 'http://127.0.0.1:8941/media/logo_alpha.png'),
  (2, 'http://127.0.0.1:8941/media/logo_beta.png'),
  (3, 'http://127.0.0.1:8941/media/photo_alpha_1.png'),
  (4, 'http://127.0.0.1:8941/media/photo_alpha_2.png'),
  (5, 'http://127.0.0.1:8941/media/stock_autumn.png'),
  (6, 'http://127.0.0.1:8941/media/banner_opening.png');

CREATE TABLE media_links (media_id INTEGER, mediable_type TEXT, mediable_id INTEGER, kind TEXT);
INSERT INTO media_links VALUES
  (1, 'NavigationObject', 101, 'logo'), (2, 'NavigationObject', 102, 'logo'),
  (3, 'NavigationObject', 101, 'photo'), (4, 'NavigationObject', 101, 'photo'),
  (5, 'Stock', 1, 'image'), (1, 'Stock', 1, 'logo'), (6, 'Banner', 1, 'banner');

CREATE TABLE properties (propertable_type TEXT, propertable_id INTEGER, key TEXT, value TEXT);
INSERT INTO properties VALUES
  ('Setting', 0, 'first_floor_name', '1'),
  ('Setting', 0, 'air_app_afisha_section_id', '50'),
  ('NavigationObject', 101, 'phone_number', '+7 (912) 345-67-89 ext 12');

CREATE TABLE waypoints (id INTEGER PRIMARY KEY, floor_id INTEGER, x INTEGER, y INTEGER);
INSERT INTO waypoints VALUES
  (1, 1, 100, 200), (2, 1, 300, 200), (3, 1, 500, 200), (4, 1, 60, 250),
  (11, 2, 100, 200), (12, 2, 300, 200), (14, 2, 60, 250);

CREATE TABLE arcs (id INTEGER PRIMARY KEY, oneway INTEGER, from_id INTEGER, from_type TEXT, to_id INTEGER, to_type TEXT,
  multiplier REAL, additional_length INTEGER);
INSERT INTO arcs VALUES
  (1, 0, 1, 'waypoint', 2, 'waypoint', 1, 0),
  (2, 0, 2, 'waypoint', 3, 'waypoint', 1, 0),
  (3, 0, 1, 'waypoint', 4, 'waypoint', 1, 0),
  (4, 0, 11, 'waypoint', 12, 'waypoint', 1, 0),
  (5, 0, 11, 'waypoint', 14, 'waypoint', 1, 0),
  (6, 0, 4, 'waypoint', 14, 'waypoint', 1, 50),
  (7, 1, 3, 'waypoint', 12, 'waypoint', 1, 30),
  (8, 0, 10, 'location', 1, 'waypoint', 1, 0),
  (9, 0, 11, 'location', 2, 'waypoint', 1, 0),
  (10, 0, 2, 'waypoint', 14, 'location', 1, 0),
  (11, 0, 13, 'location', 4, 'waypoint', 1, 0),
  (12, 0, 12, 'location', 3, 'waypoint', 1, 0),
  (13, 0, 20, 'location', 11, 'waypoint', 1, 0),
  (14, 0, 21, 'location', 12, 'waypoint', 1, 0),
  (15, 0, 23, 'location', 14, 'waypoint', 1, 0);
