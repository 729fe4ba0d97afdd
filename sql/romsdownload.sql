-- The romsDownload site's database as RomsDownloadExporter uses it: consoles and emulator
-- categories, games and emulators, and the procedures it calls.
-- Load into an empty database: mariadb -uroot romsDownload < sql/romsdownload.sql

CREATE TABLE consoles (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  slug VARCHAR(255) NOT NULL UNIQUE,
  total_roms VARCHAR(50),
  rating VARCHAR(50),
  total_downloads VARCHAR(50),
  seo_title VARCHAR(255),
  image VARCHAR(255),
  content MEDIUMTEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE console_emulators (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  slug VARCHAR(255) NOT NULL UNIQUE,
  rating VARCHAR(50),
  total_downloads VARCHAR(50),
  seo_title VARCHAR(255),
  image VARCHAR(255),
  content MEDIUMTEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE games (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  console_id INT NOT NULL,
  name VARCHAR(255),
  slug VARCHAR(255) NOT NULL,
  image VARCHAR(255),
  genre VARCHAR(100),
  region VARCHAR(100),
  rating_value VARCHAR(50),
  seo_title VARCHAR(255),
  size VARCHAR(50),
  link VARCHAR(255),
  original_link VARCHAR(255),
  downloads VARCHAR(50),
  UNIQUE KEY console_slug (console_id, slug)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE emulators (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  console_id INT NOT NULL,
  name VARCHAR(255),
  slug VARCHAR(255) NOT NULL,
  image VARCHAR(255),
  size VARCHAR(50),
  region VARCHAR(100),
  console VARCHAR(255),
  platform VARCHAR(100),
  homepage VARCHAR(255),
  link VARCHAR(255),
  original_link VARCHAR(255),
  downloads VARCHAR(50),
  rating_value VARCHAR(50),
  seo_title VARCHAR(255),
  UNIQUE KEY console_slug (console_id, slug)
) DEFAULT CHARSET=utf8mb4;

DELIMITER //

-- The console of that slug, made when missing.
CREATE PROCEDURE insertConsole(IN p_name VARCHAR(255), IN p_slug VARCHAR(255), IN p_total_roms VARCHAR(50),
    IN p_rating VARCHAR(50), IN p_total_downloads VARCHAR(50), IN p_seo_title VARCHAR(255), IN p_image VARCHAR(255),
    IN p_content MEDIUMTEXT, OUT p_console_id INT)
BEGIN
  INSERT IGNORE INTO consoles (name, slug, total_roms, rating, total_downloads, seo_title, image, content)
    VALUES (p_name, p_slug, p_total_roms, p_rating, p_total_downloads, p_seo_title, p_image, p_content);
  SELECT id INTO p_console_id FROM consoles WHERE slug = p_slug;
END //

-- The emulator category of that slug, made when missing.
CREATE PROCEDURE insertConsoleEmulator(IN p_name VARCHAR(255), IN p_slug VARCHAR(255), IN p_rating VARCHAR(50),
    IN p_total_downloads VARCHAR(50), IN p_seo_title VARCHAR(255), IN p_image VARCHAR(255), IN p_content MEDIUMTEXT,
    OUT p_id INT)
BEGIN
  INSERT IGNORE INTO console_emulators (name, slug, rating, total_downloads, seo_title, image, content)
    VALUES (p_name, p_slug, p_rating, p_total_downloads, p_seo_title, p_image, p_content);
  SELECT id INTO p_id FROM console_emulators WHERE slug = p_slug;
END //

-- The game of that slug on the console; one already there comes back with p_exist true.
CREATE PROCEDURE insertGame(IN p_console_id INT, IN p_name VARCHAR(255), IN p_slug VARCHAR(255), IN p_image VARCHAR(255),
    IN p_genre VARCHAR(100), IN p_region VARCHAR(100), IN p_rating_value VARCHAR(50), IN p_seo_title VARCHAR(255),
    IN p_size VARCHAR(50), IN p_link VARCHAR(255), IN p_original_link VARCHAR(255), IN p_downloads VARCHAR(50),
    OUT p_game_id INT, OUT p_exist BOOLEAN)
BEGIN
  INSERT IGNORE INTO games (console_id, name, slug, image, genre, region, rating_value, seo_title, size, link,
      original_link, downloads)
    VALUES (p_console_id, p_name, p_slug, p_image, p_genre, p_region, p_rating_value, p_seo_title, p_size, p_link,
      p_original_link, p_downloads);
  SET p_exist = ROW_COUNT() = 0;
  SELECT id INTO p_game_id FROM games WHERE console_id = p_console_id AND slug = p_slug;
END //

-- The emulator of that slug under the emulator category; one already there comes back with p_exist true.
CREATE PROCEDURE insertEmulator(IN p_console_id INT, IN p_name VARCHAR(255), IN p_slug VARCHAR(255),
    IN p_image VARCHAR(255), IN p_size VARCHAR(50), IN p_region VARCHAR(100), IN p_console VARCHAR(255),
    IN p_platform VARCHAR(100), IN p_homepage VARCHAR(255), IN p_link VARCHAR(255), IN p_original_link VARCHAR(255),
    IN p_downloads VARCHAR(50), IN p_rating_value VARCHAR(50), IN p_seo_title VARCHAR(255),
    OUT p_emulator_id INT, OUT p_exist BOOLEAN)
BEGIN
  INSERT IGNORE INTO emulators (console_id, name, slug, image, size, region, console, platform, homepage, link,
      original_link, downloads, rating_value, seo_title)
    VALUES (p_console_id, p_name, p_slug, p_image, p_size, p_region, p_console, p_platform, p_homepage, p_link,
      p_original_link, p_downloads, p_rating_value, p_seo_title);
  SET p_exist = ROW_COUNT() = 0;
  SELECT id INTO p_emulator_id FROM emulators WHERE console_id = p_console_id AND slug = p_slug;
END //

DELIMITER ;
