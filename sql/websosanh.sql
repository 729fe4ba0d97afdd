-- The websosanh site's database as the websosanh exporter, MerchantItemExporter and
-- ProvinceItemExporter write it. Load into an empty database: mariadb -uroot websosanh < sql/websosanh.sql

CREATE TABLE gia_category (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  parentid INT NOT NULL DEFAULT 0,
  title VARCHAR(255),
  keywords VARCHAR(255),
  description TEXT,
  status TINYINT NOT NULL DEFAULT 0,
  type TINYINT NOT NULL DEFAULT 0,
  disable TINYINT NOT NULL DEFAULT 0,
  slug VARCHAR(255) NOT NULL,
  create_by INT,
  update_by INT,
  created_at DATETIME,
  updated_at DATETIME,
  KEY slug (slug)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE gia_product (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  slug VARCHAR(255) NOT NULL,
  image VARCHAR(255),
  tag VARCHAR(255),
  title VARCHAR(255),
  keywords VARCHAR(255),
  description TEXT,
  product_infor MEDIUMTEXT,
  status TINYINT NOT NULL DEFAULT 0,
  type TINYINT NOT NULL DEFAULT 0,
  disable TINYINT NOT NULL DEFAULT 0,
  cate_id INT NOT NULL,
  brand_id INT,
  create_by INT,
  update_by INT,
  UNIQUE KEY slug (slug)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE gia_media (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  filename VARCHAR(255) NOT NULL,
  title VARCHAR(255),
  description TEXT,
  location VARCHAR(255),
  product_id INT NOT NULL
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE gia_store (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255),
  company_name VARCHAR(255),
  logo VARCHAR(255),
  website VARCHAR(255),
  phone VARCHAR(50),
  mobile VARCHAR(50),
  reputation TINYINT NOT NULL DEFAULT 0,
  fax VARCHAR(50),
  KEY company_name (company_name)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE gia_product_price (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  user_id INT,
  store_id INT NOT NULL,
  location_id INT,
  product_id INT NOT NULL,
  location_name VARCHAR(255),
  direct_link VARCHAR(255),
  price INT,
  price_vat INT,
  currency VARCHAR(10),
  time_buy DATETIME
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE gia_province (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  slug VARCHAR(255) NOT NULL,
  KEY slug (slug)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE gia_districts (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  slug VARCHAR(255) NOT NULL,
  province_id INT NOT NULL,
  KEY slug (slug, province_id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE gia_store_location (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  store_id INT NOT NULL,
  title VARCHAR(255),
  address VARCHAR(255),
  phone VARCHAR(50),
  mobile VARCHAR(50),
  fax VARCHAR(50),
  geolocation VARCHAR(100),
  districts_id INT NOT NULL
) DEFAULT CHARSET=utf8mb4;
